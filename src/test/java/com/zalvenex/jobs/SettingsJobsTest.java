/*
 * Robolectric tests that work the settings drawer, the sound-profile popup and the audio browser
 * through taps, as a user would. Each test then checks the values stored in DataAccessController,
 * the running notification, the fake server's account record and the jobs held by JobScheduler.
 * Every test first creates an account and opens the main screen with inherited helpers, then
 * drives the UI with click, drawer and tapRow. It uses waitUntil wherever the app settles later,
 * and asserts straight after a tap only where the effect is immediate.
 */
package com.zalvenex.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.impl.background.systemjob.SystemJobService;

import com.zalvenex.AppTestCase;
import com.zalvenex.R;
import com.zalvenex.controller.AlarmController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.Tone;
import com.zalvenex.model.ToneProfile;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ui.activity.AudioBrowserActivity;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ui.fragment.ChatSubjectsFragment;
import com.zalvenex.ui.fragment.ListMessagesFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.Predicate;

import es.dratafen.skeleton.util.AudioHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends AppTestCase {

    private DataAccessController dac() {
        return DataAccessController.getInstance();
    }

    /**
     * Returns the first index whose adapter item passes the test. If nothing matches it throws
     * AssertionError, so a missing choice fails the test instead of selecting index -1.
     */
    private static int position(Adapter adapter, Predicate<Object> item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.test(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no such item");
    }

    /** Picks the item from the popup list on screen (the sound profiles, the tones). */
    private void pickFromPopup(Predicate<Object> item) {
        // Reads the most recently shown popup window, so it must run straight after the tap that
        // opens the popup; an older popup would be searched otherwise.
        ListView list = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        tapRow(list, position(list.getAdapter(), item));
    }

    /** Picks the value in the spinner, as choosing it from its drop-down does. */
    private void choose(MainActivity main, int spinnerId, Object value) {
        Spinner spinner = main.findViewById(spinnerId);
        // Selecting by position then idling lets the spinner's selection listener run and save the
        // value before the caller asserts on it.
        spinner.setSelection(position(spinner.getAdapter(), value::equals));
        idle();
    }

    private int profileIcon(MainActivity main) {
        // Compares the icon by the resource id its drawable was created from, not by pixels.
        return shadowOf(((ImageView) main.findViewById(R.id.main_sound)).getDrawable()).getCreatedFromResId();
    }

    private Notification runningNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Yields null when no notification is posted; otherwise the first one is taken as the
        // app's running notification.
        return all.isEmpty() ? null : all.get(0);
    }

    private JSONObject session(String opid) throws Exception {
        // Sessions on the fake server are keyed by this device's id, so only this install's
        // session is read.
        return server.accountInfo(opid).getJSONObject("sessions").getJSONObject(dac().getDeviceId());
    }

    @Test
    public void changeToneProfile() throws Exception {
        account("alice1");
        MainActivity main = mainScreen("alice1");
        click(main, R.id.main_sound);
        // Profile id 2 is expected to show the vibrate icon and put the vibrate text into the
        // running notification.
        pickFromPopup(profile -> ((ToneProfile) profile).getId() == 2);
        assertEquals(2, dac().getToneProfile());
        assertEquals(R.drawable.ic_sound_vibrate, profileIcon(main));
        assertEquals(string(R.string.popup_sounds_vibrate), runningNotification().extras.getString(Notification.EXTRA_TEXT));

        // Pager off is confirmed, then told to the server
        click(main, R.id.main_sound);
        pickFromPopup(profile -> ((ToneProfile) profile).getId() == 4);
        // Choosing profile 4 opens a confirmation dialog, and the profile changes only once it is
        // accepted.
        click(ShadowDialog.getLatestDialog(), R.id.accept);
        // The icon is polled rather than checked at once, because the switch to pager off
        // completes after the dialog closes.
        waitUntil("pager off", () -> profileIcon(main) == R.drawable.ic_sound_pageroff);
        assertEquals(4, dac().getToneProfile());
        assertTrue(session("alice1").getBoolean("pagerOff"));
        assertEquals("PAGER_OFF", server.accountInfo("alice1").getString("presence"));

        // The settings' pager switch turns it on again (profile 1)
        drawer(main, 3);
        // While the pager is off, the settings switch must read unchecked; tapping it is what
        // turns the pager back on.
        assertFalse(((CompoundButton) main.findViewById(R.id.settings_toggle_pager)).isChecked());
        click(main, R.id.settings_toggle_pager);
        waitUntil("pager on", () -> profileIcon(main) == R.drawable.ic_sound_and_vib);
        assertEquals(1, dac().getToneProfile());
        assertFalse(session("alice1").getBoolean("pagerOff"));
        assertEquals("LOGGED_IN", server.accountInfo("alice1").getString("presence"));
    }

    @Test
    public void changeAlertAndToneSettings() throws Exception {
        // Every media source reports a length of 1000 ms, so previews and chosen songs can start
        // playing under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Gives the data directory nonzero block counts, so storage queries against it see free
        // space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        // Registers FakeProvider under the MediaStore authority, so the rows inserted below are
        // what the audio browser queries.
        Robolectric.setupContentProvider(FakeProvider.class, MediaStore.AUTHORITY);
        File song = new File(app.getCacheDir(), "song.mp3");
        Files.write(song.toPath(), "a short song".getBytes(StandardCharsets.UTF_8));
        audioFile(1, "Song.mp3", song.getPath(), song.length(), 1);
        // This row is flagged as not music, which is why the browser is expected to list just one
        // song.
        audioFile(2, "Voice note.amr", "/sdcard/voice.amr", 100, 0);

        account("alice1");
        MainActivity main = mainScreen("alice1");
        drawer(main, 3);
        click(main, R.id.settings_rb_pager);
        TextView pageTone = main.findViewById(R.id.settings_spinner_tone_pages).findViewById(R.id.popup_tone_text);
        pageTone.performClick();
        pickFromPopup(tone -> ((Tone) tone).getId() == 7);
        assertEquals(7, dac().getPageToneId());
        assertEquals(Tone.getTone(7).getName(), pageTone.getText().toString());
        ImageView preview = main.findViewById(R.id.settings_spinner_tone_pages).findViewById(R.id.popup_tone_img);
        preview.performClick();
        assertTrue(AudioHelper.getInstance().isPlaying());

        SeekBar volume = main.findViewById(R.id.settings_seekbar);
        volume.setProgress(40);
        // setProgress alone stores nothing; the stop-tracking callback is fired by hand, as
        // lifting a finger would, and that is what saves 40.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(40, dac().getToneVolume());

        // A personal tone from the phone's music
        click(main, R.id.settings_button_per_tone_page);
        AudioBrowserActivity browser = startNext(AudioBrowserActivity.class);
        ListView songs = browser.findViewById(R.id.audioBrowserListView);
        assertEquals(1, songs.getAdapter().getCount());
        tapRow(songs, 0);
        assertTrue(AudioHelper.getInstance().isPlaying());
        shadowOf(browser).clickMenuItem(R.id.audio_selection_accept);
        waitUntil("the tone to be saved", browser::isFinishing);
        // Accepting a song sets the page tone id to 5, names it after the song, and copies the
        // song's bytes into personal_tone in the files directory.
        assertEquals(5, dac().getPageToneId());
        assertEquals("Song.mp3", dac().getPageToneName());
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(app.getFilesDir(), "personal_tone").toPath()));
        // Reopening the settings drawer reloads the screen, so the shown name must come from the
        // saved setting.
        drawer(main, 3);
        assertEquals("Song.mp3", ((TextView) main.findViewById(R.id.settings_name_per_tone_pages)).getText().toString());
    }

    /**
     * Inserts one MediaStore audio row; music is 1 for a song and 0 otherwise.
     */
    private void audioFile(int id, String name, String path, long size, int music) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media._ID, id);
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Audio.Media.DATA, path);
        row.put(MediaStore.Audio.Media.SIZE, size);
        row.put(MediaStore.Audio.Media.IS_MUSIC, music);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    @Test
    public void personalToneNeedsASmallFileChosen() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        Robolectric.setupContentProvider(FakeProvider.class, MediaStore.AUTHORITY);
        // 10 * 1024 * 1024 is 10,485,760 bytes, a size the browser is expected to reject as too
        // large.
        audioFile(1, "Long.mp3", "/sdcard/long.mp3", 10 * 1024 * 1024, 1);
        // This song is listed with a path where no file exists.
        audioFile(2, "Gone.mp3", "/sdcard/gone.mp3", 100, 1);
        account("alice1");
        MainActivity main = mainScreen("alice1");
        drawer(main, 3);
        click(main, R.id.settings_rb_messages);
        click(main, R.id.settings_button_per_tone_message);
        AudioBrowserActivity browser = startNext(AudioBrowserActivity.class);

        // Accepting before any row is tapped must show the no-file-selected dialog.
        shadowOf(browser).clickMenuItem(R.id.audio_selection_accept);
        assertEquals(string(R.string.audio_browser_error_no_file_selected), dialogText());
        tapRow(browser.findViewById(R.id.audioBrowserListView), 0);
        shadowOf(browser).clickMenuItem(R.id.audio_selection_accept);
        assertEquals(string(R.string.audio_browser_error_file_too_large), dialogText());
        assertFalse(new File(app.getFilesDir(), "personal_message_tone").exists());
        // Both rejections leave the message tone id at 9, its value before the browser opened.
        assertEquals(9, dac().getMessageToneId());

        // A song the phone still lists but whose file is gone is not saved, and the user is told.
        tapRow(browser.findViewById(R.id.audioBrowserListView), 1);
        shadowOf(browser).clickMenuItem(R.id.audio_selection_accept);
        // The save failure shows up later, so the dialog text is polled; the browser must stay
        // open.
        waitUntil("the save to fail", () -> string(R.string.audio_browser_error_saving_file).equals(dialogText()));
        assertFalse(browser.isFinishing());
        assertEquals(9, dac().getMessageToneId());
    }

    @Test
    public void changeGeneralSettings() throws Exception {
        account("alice1");
        MainActivity main = mainScreen("alice1");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ChatSubjectsFragment);
        drawer(main, 3);
        choose(main, R.id.settings_spinner_messages_mode, string(R.string.messages_mode_email));
        assertEquals(string(R.string.messages_mode_email), dac().getMessagesMode());
        choose(main, R.id.settings_spinner_poller, 600);
        assertEquals(600, dac().getPollerTime());
        // 600 seconds from the spinner becomes a job delay of 600,000 ms.
        assertPollerDueIn(600_000L);

        click(main, R.id.settings_toggle_notifications);
        assertFalse(dac().isNotificationsEnabled());
        assertNull(runningNotification());
        click(main, R.id.settings_toggle_notifications);
        assertTrue(dac().isNotificationsEnabled());
        assertEquals(string(R.string.popup_sounds_and_vibrate), runningNotification().extras.getString(Notification.EXTRA_TEXT));

        // The messages screen now shows the e-mail style list
        assertTrue(drawer(main, 0) instanceof ListMessagesFragment);
    }

    /**
     * Waits for WorkManager to have the poller's one job with the system, due after the delay (less
     * the moments WorkManager took to hand it on).
     */
    private void assertPollerDueIn(long millis) {
        // Polls JobScheduler until WorkManager has passed the poller's work on as a system job.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        waitUntil("the poller due in " + millis + " ms", () -> {
            // Keeps only jobs run by WorkManager's SystemJobService and collects their minimum
            // latencies.
            List<Long> due = jobs.getAllPendingJobs().stream()
                    .filter(job -> job.getService().getClassName().equals(SystemJobService.class.getName()))
                    .map(JobInfo::getMinLatencyMillis).collect(Collectors.toList());
            // Exactly one such job must exist, with its delay within 10 seconds at or under the
            // target. For 300,000 ms, that accepts 290,001 to 300,000.
            return due.size() == 1 && due.get(0) <= millis && due.get(0) > millis - 10000;
        });
    }

    @Test
    public void pollerAndAlarmUseTheSavedSettings() throws Exception {
        account("alice1");
        MainActivity main = mainScreen("alice1");
        drawer(main, 3);
        choose(main, R.id.settings_spinner_poller, 300);
        // The reminder delay is 120,000 ms, and the maximum reminder count is set to 1 on the next
        // line.
        choose(main, R.id.settings_spinner_reminder, 120000);
        choose(main, R.id.settings_spinner_max_reminder, 1);
        choose(main, R.id.settings_spinner_alarm_low, 5000);

        assertPollerDueIn(300_000L);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending job with id 4 must be the reminder, run by OnPageJobService and delayed by
        // the chosen 120,000 ms.
        JobInfo reminder = jobs.getPendingJob(4);
        assertEquals(OnPageJobService.class.getName(), reminder.getService().getClassName());
        assertEquals(120000, reminder.getMinLatencyMillis());

        // A message (not a page) alarms for the low duration, and only as often as the maximum
        OnPageMessage message = new OnPageMessage();
        // The MESSAGE type makes the alarm use the low duration of 5000 ms picked above.
        message.setMessageType("MESSAGE");
        List<OnPageMessage> messages = List.of(message);
        long start = System.currentTimeMillis();
        AlarmController.getInstance().playAlarm(messages);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        waitUntil("the alarm to ring", () -> shadowOf(vibrator).isVibrating());
        waitUntil("the alarm to end", () -> !shadowOf(vibrator).isVibrating());
        long rang = System.currentTimeMillis() - start;
        // The time from playAlarm to the end of vibration must be at least the 5000 ms duration
        // and under 9000 ms, leaving room for polling delays.
        assertTrue("rang " + rang + " ms", rang >= 5000 && rang < 9000);
        // With a maximum of one reminder, a second playAlarm must not vibrate, and the reminder
        // job is gone.
        AlarmController.getInstance().playAlarm(messages);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(jobs.getPendingJob(4));
    }
}
