/*
 * Keeps a fixed catalogue of alert tones, each pairing an integer id, a display name and a sound
 * resource, in a static map keyed by id. The static initializer fills the map once when the class
 * loads, and getTone and getAllTones only read from it. The map keeps insertion order, so the
 * order of the put calls is the order getAllTones returns. Instances stay mutable through setters,
 * and compareTo orders them by name.
 */
package com.zalvenex.model;

import com.zalvenex.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Tone implements Comparable<Tone> {
    private static final String TONE_NAME_PERSONAL = "Personal";
    private static final String TONE_NAME_ONPAGE_CHIME = "OnPage Chime";
    private static final String TONE_NAME_ONPAGE_CHIME_2 = "OnPage Chime 2";
    private static final String TONE_NAME_BEEP = "Beep";
    private static final String TONE_NAME_PAGER_ALERT = "Pager Alert";
    private static final String TONE_NAME_ONPAGE_BELL_1 = "OnPage Bell 1";
    private static final String TONE_NAME_ONPAGE_BELL_2 = "OnPage Bell 2";
    private static final String TONE_NAME_ONPAGE_BELL_3 = "OnPage Bell 3";
    private static final String TONE_NAME_ELECTRIC = "Electric";
    private static final String TONE_NAME_PING = "Ping";
    private static final String TONE_NAME_AMBIENT = "Ambient";
    private static final String TONE_NAME_AWAKEN = "Awaken";
    private static final String TONE_NAME_BOUNCING = "Bouncing";
    private static final String TONE_NAME_GUITAR = "Guitar";
    private static final String TONE_NAME_HELLO = "Hello";
    private static final String TONE_NAME_LOUD_ALARM = "Loud Alarm";
    private static final String TONE_NAME_TONE_1 = "Pager Tone 1";
    private static final String TONE_NAME_TRIBAL = "Tribal";
    private static final String TONE_NAME_AMBIENT_UP = "Ambien Up";
    private static final String TONE_NAME_NYLON_GUITAR_UP = "Nylon Guitar Up";
    private static final String TONE_NAME_PING2 = "Ping 2";
    private static final String TONE_NAME_PING_UP_DOWN = "Ping Up Down";
    private static final String TONE_NAME_WASHY_PING = "Washy Ping";

    /**
     * The ids are declared out of numeric order but together cover 0 through 22 with no repeats.
     * Each one is both a map key and the id stored in its Tone, so changing one changes which tone
     * getTone returns for that number.
     */
    public static final int PAGER_CHIME1 = 0;
    public static final int PAGER_CHIME2 = 6;
    public static final int PAGER_PERSONAL = 5;
    public static final int PAGER_BEEP = 1;
    public static final int PAGER_ALERT = 2;
    public static final int PAGER_BELL1 = 3;
    public static final int PAGER_BELL2 = 4;
    public static final int PAGER_BELL3 = 7;
    public static final int PAGER_ELECTRIC = 8;
    public static final int PAGER_PING = 9;
    public static final int PAGER_AMBIENT = 10;
    public static final int PAGER_AWAKEN = 11;
    public static final int PAGER_BOUNCING = 12;
    public static final int PAGER_GUITAR = 13;
    public static final int PAGER_HELLO = 14;
    public static final int PAGER_LOUD_ALARM = 15;
    public static final int PAGER_TONE_1 = 16;
    public static final int PAGER_TRIBAL = 17;
    public static final int PAGER_AMBIENT_UP = 18;
    public static final int PAGER_NYLON_GUITAR_UP = 19;
    public static final int PAGER_PING2 = 20;
    public static final int PAGER_PING_UP_DOWN = 21;
    public static final int PAGER_WASHY_PING = 22;

    public static final String PERSONAL_PAGE_TONE_FILENAME = "personal_tone";
    public static final String PERSONAL_MESSAGE_TONE_FILENAME = "personal_message_tone";

    /**
     * Unlike every other entry, this tone passes PAGER_PERSONAL (5) as its resource instead of an
     * R.raw id, so getResource returns 5 for it.
     */
    private static final Tone TONE_PERSONAL = new Tone(PAGER_PERSONAL, TONE_NAME_PERSONAL, PAGER_PERSONAL);
    private static final Tone TONE_CHIME1 = new Tone(PAGER_CHIME1, TONE_NAME_ONPAGE_CHIME, R.raw.chime);
    private static final Tone TONE_CHIME2 = new Tone(PAGER_CHIME2, TONE_NAME_ONPAGE_CHIME_2, R.raw.onpage_chime);
    private static final Tone TONE_BEEP = new Tone(PAGER_BEEP, TONE_NAME_BEEP, R.raw.elitestdbeep);
    private static final Tone TONE_ALERT = new Tone(PAGER_ALERT, TONE_NAME_PAGER_ALERT, R.raw.pager_recorder);

    private static final Tone TONE_BELL1 = new Tone(PAGER_BELL1, TONE_NAME_ONPAGE_BELL_1, R.raw.police);
    private static final Tone TONE_BELL2 = new Tone(PAGER_BELL2, TONE_NAME_ONPAGE_BELL_2, R.raw.police2);
    private static final Tone TONE_BELL3 = new Tone(PAGER_BELL3, TONE_NAME_ONPAGE_BELL_3, R.raw.onpage_bells);
    private static final Tone TONE_ELECTRIC = new Tone(PAGER_ELECTRIC, TONE_NAME_ELECTRIC, R.raw.onpage_electric);
    private static final Tone TONE_PING = new Tone(PAGER_PING, TONE_NAME_PING, R.raw.onpage_ping);
    private static final Tone TONE_AMBIENT = new Tone(PAGER_AMBIENT, TONE_NAME_AMBIENT, R.raw.onpage_ambient);
    private static final Tone TONE_AWAKEN = new Tone(PAGER_AWAKEN, TONE_NAME_AWAKEN, R.raw.onpage_awaken);
    private static final Tone TONE_BOUNCING = new Tone(PAGER_BOUNCING, TONE_NAME_BOUNCING, R.raw.onpage_bouncing);
    private static final Tone TONE_GUITAR = new Tone(PAGER_GUITAR, TONE_NAME_GUITAR, R.raw.onpage_guitar);
    private static final Tone TONE_HELLO = new Tone(PAGER_HELLO, TONE_NAME_HELLO, R.raw.onpage_hello);
    private static final Tone TONE_LOUD_ALARM = new Tone(PAGER_LOUD_ALARM, TONE_NAME_LOUD_ALARM, R.raw.onpage_loud_alarm);
    private static final Tone TONE_PAGER_TONE_1 = new Tone(PAGER_TONE_1, TONE_NAME_TONE_1, R.raw.onpage_pager_tone1);
    private static final Tone TONE_TRIBAL = new Tone(PAGER_TRIBAL, TONE_NAME_TRIBAL, R.raw.onpage_tribal);
    private static final Tone TONE_AMBIENT_UP = new Tone(PAGER_AMBIENT_UP, TONE_NAME_AMBIENT_UP, R.raw.onpage_ambient_up);
    private static final Tone TONE_NYLON_GUITAR_UP = new Tone(PAGER_NYLON_GUITAR_UP, TONE_NAME_NYLON_GUITAR_UP, R.raw.onpage_nylon_guitar_up);
    private static final Tone TONE_PING2 = new Tone(PAGER_PING2, TONE_NAME_PING2, R.raw.onpage_ping_2);
    private static final Tone TONE_PING_UP_DOWN = new Tone(PAGER_PING_UP_DOWN, TONE_NAME_PING_UP_DOWN, R.raw.onpage_ping_up_down);
    private static final Tone TONE_WASHY_PING = new Tone(PAGER_WASHY_PING, TONE_NAME_WASHY_PING, R.raw.onpage_washy_ping);

    /**
     * A LinkedHashMap keeps insertion order, so getAllTones lists tones in the order of the put
     * calls below, not by id or by name.
     */
    private static LinkedHashMap<Integer, Tone> tones = new LinkedHashMap<Integer, Tone>();

    static {
        // Personal is inserted first, so it heads the list. After it come 0, 6, 1, 2, 3, 4, 7 and
        // then 8 through 22. Putting an existing id again would replace the earlier tone but keep
        // its original position.
        tones.put(PAGER_PERSONAL, TONE_PERSONAL);
        tones.put(PAGER_CHIME1, TONE_CHIME1);
        tones.put(PAGER_CHIME2, TONE_CHIME2);
        tones.put(PAGER_BEEP, TONE_BEEP);
        tones.put(PAGER_ALERT, TONE_ALERT);
        tones.put(PAGER_BELL1, TONE_BELL1);
        tones.put(PAGER_BELL2, TONE_BELL2);
        tones.put(PAGER_BELL3, TONE_BELL3);
        tones.put(PAGER_ELECTRIC, TONE_ELECTRIC);
        tones.put(PAGER_PING, TONE_PING);
        tones.put(PAGER_AMBIENT, TONE_AMBIENT);
        tones.put(PAGER_AWAKEN, TONE_AWAKEN);
        tones.put(PAGER_BOUNCING, TONE_BOUNCING);
        tones.put(PAGER_GUITAR, TONE_GUITAR);
        tones.put(PAGER_HELLO, TONE_HELLO);
        tones.put(PAGER_LOUD_ALARM, TONE_LOUD_ALARM);
        tones.put(PAGER_TONE_1, TONE_PAGER_TONE_1);
        tones.put(PAGER_TRIBAL, TONE_TRIBAL);
        tones.put(PAGER_AMBIENT_UP, TONE_AMBIENT_UP);
        tones.put(PAGER_NYLON_GUITAR_UP, TONE_NYLON_GUITAR_UP);
        tones.put(PAGER_PING2, TONE_PING2);
        tones.put(PAGER_PING_UP_DOWN, TONE_PING_UP_DOWN);
        tones.put(PAGER_WASHY_PING, TONE_WASHY_PING);
    }

    /**
     * The int is boxed to an Integer for the lookup. Any id outside 0 through 22 has no entry, so
     * the method returns null. The object returned is the shared catalogue instance, so calling
     * its setters changes what every later caller sees.
     */
    public static Tone getTone(int id) {
        return tones.get(id);
    }

    /**
     * Builds a new list on each call, so adding or removing items in the list leaves the map
     * untouched. The Tone objects in the list are still the shared instances.
     */
    public static ArrayList<Tone> getAllTones() {
        return new ArrayList<Tone>(tones.values());
    }

    private int resource;

    private String name;

    private int id;

    /**
     * The parameter order is id, name, resource, which is the order every catalogue entry above
     * follows.
     */
    public Tone(int id, String name, int resource) {
        this.resource = resource;

        this.name = name;

        this.id = id;
    }

    public int getResource() {
        return resource;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * Changes only this object's field. The map keeps its original key, so getTone with the old id
     * still returns this object, now reporting the new id.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // String conversion, such as concatenation, shows the tone's display name.
        return getName();
    }

    @Override
    public int compareTo(Tone another) {
        // A null argument is compared as the empty string, so any tone with a non-empty name gets
        // a positive result and sorts after null.
        String otherName = ((null != another) ? another.getName() : "");

        // This is case-sensitive String order. For example, "Beep" and "Bell" first differ at
        // index 2, and 'e' minus 'l' gives -7, so Beep sorts first.
        return this.name.compareTo(otherName);
    }
}
