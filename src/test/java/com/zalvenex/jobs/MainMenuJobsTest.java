/*
 * Drives the main screen's drawer pages and background upkeep through Robolectric. It covers
 * predefined responses (add, edit, delete and their length checks), sharing, the information page,
 * the rate prompt, and the attachment folder's clean-up by job, by size and on closing. Each test
 * logs in with its own account through mainScreen, then reads both the views and the
 * DataAccessController store, so each result is checked on screen and in storage. The attachment
 * helper writes a database row and a file of a chosen size that the clean-up code then finds.
 */
package com.zalvenex.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvenex.AppTestCase;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.PredefinedResponse;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.task.GetAttachmentTask;
import com.zalvenex.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuJobsTest extends AppTestCase {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is a long because of the 1000L
     * factor, so sums such as 8 * DAY stay in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void predefinedResponsesAddedEditedAndDeleted() throws Exception {
        MainActivity main = mainScreen(account("resp1"));
        drawer(main, 4);
        type(main, R.id.responses_input_responses, "  On my way ");
        click(main, R.id.responses_button_add);
        type(main, R.id.responses_input_responses, "Call me later");
        click(main, R.id.responses_button_add);
        // Adding a response clears the input field.
        assertEquals("", ((EditText) main.findViewById(R.id.responses_input_responses)).getText().toString());
        ListView list = main.findViewById(R.id.responses_list);
        // The list shows the newest response first, and the padded input was stored trimmed.
        assertEquals(Arrays.asList("Call me later", "On my way"), rows(list));

        // a tap on a row edits it
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Row 1 is the older response. Its edit dialog is taken as the latest dialog shown.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit)).setText("On my way, 5 min");
        click(edit, R.id.accept);
        // An accepted edit closes the dialog and replaces the row in place, keeping the order.
        assertFalse(edit.isShowing());
        assertEquals(Arrays.asList("Call me later", "On my way, 5 min"), rows(list));

        list.getChildAt(0).findViewById(R.id.responses_button_delete).performClick();
        // The looper is idled so that work queued by the delete has run before the list is read.
        idle();
        assertEquals(Arrays.asList("On my way, 5 min"), rows(list));
        // Deleting row 0 removes the newer response from storage as well as from the list.
        assertEquals(Arrays.asList("On my way, 5 min"), stored());
    }

    @Test
    public void emptyOrTooLongResponseRefusedOnAddAndEdit() throws Exception {
        MainActivity main = mainScreen(account("resp2"));
        drawer(main, 4);
        // Builds a string of 251 x characters: the char array starts as NUL characters, and each
        // one is replaced by x.
        String tooLong = new String(new char[251]).replace('\0', 'x');
        // Whitespace-only input is refused just like empty input.
        for (String text : new String[]{"   ", tooLong}) {
            type(main, R.id.responses_input_responses, text);
            click(main, R.id.responses_button_add);
            assertRefused();
        }
        // Neither refused input reached storage.
        assertTrue(stored().isEmpty());

        type(main, R.id.responses_input_responses, "Fine");
        click(main, R.id.responses_button_add);
        ListView list = main.findViewById(R.id.responses_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        for (String text : new String[]{"", tooLong}) {
            ((EditText) edit.findViewById(R.id.edit)).setText(text);
            click(edit, R.id.accept);
            assertRefused();
        }
        // Refused edits leave the dialog open.
        assertTrue(edit.isShowing());
        // 250 characters are allowed
        ((EditText) edit.findViewById(R.id.edit)).setText(tooLong.substring(1));
        click(edit, R.id.accept);
        // The store then holds only the edited text, so the edit replaced Fine rather than adding
        // a row.
        assertEquals(Arrays.asList(tooLong.substring(1)), stored());
    }

    @Test
    public void shareInvitesWithTheUsername() throws Exception {
        MainActivity main = mainScreen(account("share1"));
        drawer(main, 2);
        // Drawer item 2 starts a chooser with the share title, wrapping a plain-text send whose
        // text carries the username.
        Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
        assertEquals(string(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(string(R.string.share_text, "share1"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void informationAndSupportLink() throws Exception {
        MainActivity main = mainScreen(account("info1"));
        drawer(main, 5);
        // Drawer item 5 shows the account name, the app's version and its build number.
        assertEquals("info1", text(main.findViewById(R.id.info_opid_name)));
        assertEquals("3.25.51", text(main.findViewById(R.id.info_version_app)));
        assertEquals("2348", text(main.findViewById(R.id.info_build_app)));
        TextView contact = main.findViewById(R.id.info_contact_support);
        // Clicking the first link span in the contact text starts a view intent with a mailto
        // address.
        URLSpan[] links = ((Spanned) contact.getText()).getSpans(0, contact.length(), URLSpan.class);
        links[0].onClick(contact);
        assertEquals("mailto:support@mail.example", nextStarted(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void rateAppPromptAfterFiveLaunchesAndFiveDays() throws Exception {
        mainScreen(account("rate1"));
        // mainScreen was launch 1, and these four starts bring the count to five. The prompt still
        // does not appear because no days have passed.
        for (int launch = 2; launch <= 5; launch++) {
            start(MainActivity.class);
        }
        // The instanceof check also fails when no dialog has been shown at all.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Moving the clock five days ahead makes the next start, the sixth, show the rating
        // dialog.
        ShadowSystemClock.advanceBy(Duration.ofDays(5));
        start(MainActivity.class);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // A rating of 4 followed by the positive button opens the store listing through a view
        // intent.
        find(rate.getWindow().getDecorView(), RatingBar.class).setRating(4);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.zalvenex", nextStarted(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void attachmentHousekeeping() throws Exception {
        mainScreen(account("attach1"));
        File dir = new File(app.getFilesDir(), "attachments");
        File source = new File(app.getFilesDir(), "attachmentsSource");
        // a file kept in the old, plain form is encrypted into the source folder on the next start
        dir.mkdirs();
        Files.write(new File(dir, "plain.txt").toPath(), "plain".getBytes(StandardCharsets.UTF_8));
        // Building a fresh MainActivity is the next start, and it moves the plain file out of the
        // attachments folder.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(new File(dir, "plain.txt").exists());
        byte[] encrypted = Files.readAllBytes(new File(source, "plain.txt").toPath());
        // The copy in the source folder differs from the plain bytes, so it was not stored as it
        // was.
        assertFalse(Arrays.equals("plain".getBytes(StandardCharsets.UTF_8), encrypted));

        // The two files are backdated 8 days and 1 day. The clean-up below removes the first and
        // keeps the second.
        File old = attachment("a1", "old.png", 1024, System.currentTimeMillis() - 8 * DAY);
        File fresh = attachment("a2", "fresh.png", 1024, System.currentTimeMillis() - DAY);
        // the login scheduled job 1; when it runs, it schedules the daily clean-up, job 5
        runJob(OnPageJobService.ACTION_INIT);
        // Job 5 is read from the shadow scheduler: it repeats every DAY and requires an unmetered
        // network.
        JobInfo cleanUp = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(5);
        assertEquals(DAY, cleanUp.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, cleanUp.getNetworkType());
        // When the clean-up job runs, a removed attachment keeps its row, but with an empty path
        // and a createdOn of 0.
        runJob(OnPageJobService.ACTION_REMOVE_ATTACH);
        assertFalse(old.exists());
        Attachment row = DataAccessController.getInstance().getAttachmetById("a1");
        assertEquals("", row.getPath());
        assertEquals(0, row.getCreatedOn());
        assertTrue(fresh.exists());
        assertEquals(fresh.getPath(), DataAccessController.getInstance().getAttachmetById("a2").getPath());

        // Destroying the activity empties the attachments folder, including the fresh file.
        main.pause().stop().destroy();
        assertArrayEquals(new String[0], dir.list());
    }

    @Test
    public void attachmentCacheKeptUnderFiftyMegabytes() throws Exception {
        MainActivity main = mainScreen(account("attach2"));
        // 51 * 1024 * 1024 = 53,477,376 bytes, enough on its own to exceed the limit in the test's
        // name. It is also the older file, so trimming oldest first removes it before the small
        // one.
        File big = attachment("b1", "big.mp4", 51 * 1024 * 1024, System.currentTimeMillis() - 2 * DAY);
        File small = attachment("b2", "small.png", 1024, System.currentTimeMillis() - DAY);
        Attachment wanted = new Attachment();
        wanted.setId("b3");
        wanted.setName("wanted.png");
        // An empty path marks the attachment as not on the device, so the task has to fetch it.
        wanted.setPath("");
        // opening an attachment that is not on the device yet first trims the folder, oldest first
        List<Attachment> done = new ArrayList<>();
        // The callback adds the result to done, which the wait below watches.
        new GetAttachmentTask(main, done::add, wanted).execute();
        waitUntil("the download to end", () -> !done.isEmpty());
        assertFalse(big.exists());
        assertEquals("", DataAccessController.getInstance().getAttachmetById("b1").getPath());
        // The newer small file survives once the big one is gone.
        assertTrue(small.exists());
    }

    /** An attachment the app keeps: its row, then its file of the given size. */
    private File attachment(String id, String name, long size, long createdOn) throws Exception {
        // The file goes into the attachments folder under the files dir, the same folder the
        // clean-up code trims and empties.
        File file = new File(app.getFilesDir(), "attachments/" + name);
        Attachment attachment = new Attachment();
        attachment.setId(id);
        attachment.setMessageId("m-" + id);
        attachment.setName(name);
        attachment.setType(Attachment.TYPE_IMAGE);
        attachment.setPath(file.getPath());
        attachment.setCreatedOn(createdOn);
        // The row is saved before the file exists, and its path already points to where the file
        // will be.
        DataAccessController.getInstance().saveAttachmet(attachment);
        file.getParentFile().mkdirs();
        try (RandomAccessFile content = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing any content.
            content.setLength(size);
        }
        return file;
    }

    private void assertRefused() {
        // Both empty and too-long input show the same not-empty message in a popup.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(string(R.string.responses_not_empty), popupText());
        // Dismissing the popup leaves none showing before the next attempt.
        popup.dismiss();
    }

    private List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // Only child views are read, so this returns the rows as rendered, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i).findViewById(R.id.responses_item_text)));
        }
        return texts;
    }

    private List<String> stored() {
        List<String> texts = new ArrayList<>();
        // Reads the store directly, to check that the changes made on screen were saved.
        for (PredefinedResponse response : DataAccessController.getInstance().getAllPredefinedResponse()) {
            texts.add(response.getText());
        }
        return texts;
    }

    private Intent nextStarted(String action) {
        Intent next;
        do {
            // Started activities are taken from the queue in order. Those with another action are
            // dropped until one matches or the queue runs out.
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !action.equals(next.getAction()));
        // A null here means the queue ran out before the wanted action appeared.
        assertNotNull("no " + action + " was started", next);
        return next;
    }

    private static String text(View view) {
        // Casts without checking, so the view must be a TextView.
        return ((TextView) view).getText().toString();
    }
}
