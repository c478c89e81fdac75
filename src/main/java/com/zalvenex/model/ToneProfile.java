package com.zalvenex.model;

/**
 * One of the sound profiles 0 to 4: sound only, sound and vibrate, vibrate, off, pager off.
 * ViewUtils.getIconToneProfile and getTextToneProfile give its icon and text from the id.
 */
public class ToneProfile {

    private final int id;

    public ToneProfile(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
