/*
 * Robolectric tests of how the app receives pages: pushed through its messaging service, polled
 * through WorkManager and JobScheduler, sounded as an alarm, acknowledged with delivered and read
 * receipts, read in full and answered. Each test drives the app against the base class's test
 * server, then waits with waitUntil until the app's background threads reach the state it checks.
 * Setup validates the network, creates two accounts, registers a receiver that counts poll starts
 * and stops, and logs the first account in; teardown waits until those counts match and the
 * receipts are on the server. Helpers read the server's sent pages as JSON to find statuses and
 * replies.
 */
package com.zalvenex.jobs;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvenex.AppTestCase;
import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.AlarmController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.fcm.MyFcmListenerService;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.OnPageSubject;
import com.zalvenex.model.Tone;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ui.activity.AlertMessageActivity;
import com.zalvenex.ui.activity.AttachmentActivity;
import com.zalvenex.ui.activity.ChatActivity;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ui.activity.MessageActivity;
import com.zalvenex.ui.activity.utils.SwipeRefreshLayout;
import com.zalvenex.ui.adapter.MessagePagerAdapter;

import es.dratafen.skeleton.util.AudioHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13-J19: pages pushed, polled, alarmed, acknowledged, read and answered. */
public class ReceivingJobsTest extends AppTestCase {

    /**
     * ME is the account logged in on the app and receiving pages; OTHER is the sender, and its own
     * sent pages on the server are where ME's receipts are looked up.
     */
    private static final String ME = "alice1", OTHER = "bobby1";

    /**
     * Taken only after login in setup, so every test works on the controller of the logged-in
     * user.
     */
    private DataAccessController dac;
    /**
     * The active network as setup found it, kept so that offline(false) can hand the same object
     * back to the connectivity shadow.
     */
    private NetworkInfo network;
    /**
     * Set by offline(), so that teardown restores the connection when a test ends while still cut
     * off.
     */
    private boolean offline;
    /** Polls started and ended. */
    private final int[] polls = new int[2];
    /**
     * One receiver registered for both actions: the start action counts at index 0, and every
     * other action it receives counts at index 1. Two starts and one stop leave {2, 1}, so
     * teardown keeps waiting.
     */
    private final BroadcastReceiver pollCounter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the start one is counted as a stop, which holds because only
            // the two filters below reach this receiver.
            polls["EVENT_POLLER_STARTS".equals(intent.getAction()) ? 0 : 1]++;
        }
    };

    /**
     * What the device does that Robolectric leaves out: a working network is validated, which
     * WorkManager's CONNECTED constraint waits for from API 26 on.
     */
    @Before
    public void startHost() throws Exception {
        // The user let the app draw over others, for its alert screen.
        ShadowSettings.setCanDrawOverlays(true);
        // Builds capabilities with INTERNET and VALIDATED and attaches them to the active network,
        // since without VALIDATED a CONNECTED work would never be run.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        network = connectivity.getActiveNetworkInfo();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Both accounts exist on the server before login, so pages can be sent between them from
        // the first test step.
        account(ME);
        account(OTHER);
        // Registered before login, so that any poll the login starts is counted and matched by its
        // stop in teardown.
        app.registerReceiver(pollCounter, new IntentFilter("EVENT_POLLER_STARTS"));
        app.registerReceiver(pollCounter, new IntentFilter("EVENT_POLLER_STOPS"));
        logInAndAccept(ME);
        // Fetched after login, once the user's data is in place.
        dac = DataAccessController.getInstance();
    }

    /**
     * The app's polls and receipts run on threads of their own; the next test starts only when
     * they have ended, so that none of them reaches the next test's app.
     */
    @After
    public void backOnlineAndQuiet() throws Exception {
        // The connection comes back first, so that the conditions waited for below can be met.
        if (offline) {
            offline(false);
        }
        // All three must hold at once: as many stops as starts, every held page acknowledged on
        // the server, and no poller work still running.
        waitUntil("the app's polls and receipts to end", () -> polls[0] == polls[1] && receiptsSent()
                && !workInfos().contains(WorkInfo.State.RUNNING));
    }

    @Test
    public void aPushBringsThePage() throws Exception {
        // sendPage returns the page's id on the server, which is the id the app stores it under
        // once the push has been handled.
        String id = server.sendPage(OTHER, "Gate 4", "A truck waits at gate 4", ME);
        push();
        OnPageMessage page = dac.getIncomingMessage(id);
        assertEquals("Gate 4", page.getSubject());
        assertEquals("A truck waits at gate 4", page.getBody());
        assertEquals(OTHER, page.getSenderOpid());
    }

    @Test
    public void pollsRunThroughWorkManagerAndOnPullToRefresh() throws Exception {
        server.sendPage(OTHER, "First", "one", ME);
        MainActivity main = startNext(MainActivity.class);
        // The start-up job the login scheduled enqueues the scheduled poll: a delayed work that
        // needs a network, run by JobScheduler once the delay is over.
        runJob(OnPageJobService.ACTION_INIT);
        // The poll is enqueued asynchronously by the init job, so the test waits for WorkManager's
        // job to appear in JobScheduler.
        waitUntil("the scheduled poll", () -> workJob() != null);
        JobInfo work = workJob();
        assertNotNull(work.getRequiredNetwork());
        // The poller time is in seconds and the latency in milliseconds, with 1000 ms of slack: a
        // poller time of 60 accepts any latency from 59000 to 61000.
        assertEquals(dac.getPollerTime() * 1000L, work.getMinLatencyMillis(), 1000);
        // Running the WorkManager job by its id stands in for JobScheduler firing it once the
        // delay is over.
        pollEnds(() -> runJob(work.getId()));
        ListView chats = content(main).getView().findViewById(R.id.subjects_list);
        // Two rows: the welcome message and the page sent above.
        waitUntil("the welcome and the page in the chats", () -> chats.getAdapter().getCount() == 2);

        // A pull on the chat list asks WorkManager for a poll now, which it runs at once.
        String second = server.sendPage(OTHER, "Second", "two", ME);
        SwipeRefreshLayout swipe = content(main).getView().findViewById(R.id.swipe_container);
        // The pull below can only start a refresh while the layout is enabled.
        assertTrue(swipe.isEnabled());
        pull(swipe);
        // A third row means the pull-started poll brought the second page.
        waitUntil("the new chat", () -> chats.getAdapter().getCount() == 3);
        assertNotNull(dac.getIncomingMessage(second));
        waitUntil("the spinner to stop", () -> !swipe.isRefreshing());
    }

    @Test
    public void aNewPageSoundsTheAlarmAndTheAlertUntilClosed() throws Exception {
        // The tone is registered with a 60000 ms duration and no preparation delay, so playback is
        // still going when the test checks it.
        int tone = Tone.getTone(dac.getPageToneId()).getResource();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + tone)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        server.sendPage(OTHER, "Fire drill", "Now", ME);
        push();
        AlertMessageActivity alert = startNext(AlertMessageActivity.class);
        // The alert window must carry the fullscreen bit in its layout flags.
        assertTrue((alert.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The first page the poll brought, and how many more.
        assertEquals("Welcome", ((TextView) alert.findViewById(R.id.alert_message_txt_from)).getText().toString());
        assertEquals("1 Pending", ((TextView) alert.findViewById(R.id.alert_message_txt_pending)).getText().toString());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // The alarm's wake lock, told by its tag from those WorkManager takes.
        PowerManager.WakeLock[] alarmLock = {null};
        waitUntil("the tone, the vibration and the wake lock", () -> {
            // Only the newest lock is visible at each check, so the alarm's lock is kept once
            // seen; a WorkManager lock taken afterwards would otherwise hide it.
            PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock();
            if (latest != null && AlarmController.class.getName().equals(shadowOf(latest).getTag())) {
                alarmLock[0] = latest;
            }
            return alarmLock[0] != null && shadowOf(vibrator).isVibrating() && AudioHelper.getInstance().isPlaying();
        });
        PowerManager.WakeLock wakeLock = alarmLock[0];
        assertTrue(wakeLock.isHeld());
        // The reminder job is looked up by the action constant used as its job id, and its delay
        // must equal the stored reminder time.
        JobInfo reminder = jobs().getPendingJob(OnPageJobService.ACTION_PLAY_ALARM);
        assertEquals(dac.getToneReminder(), reminder.getMinLatencyMillis());

        // Closing the alert must finish it and stop the vibration, the tone and the wake lock
        // together.
        click(alert, R.id.alert_message_button_close);
        assertTrue(alert.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(AudioHelper.getInstance().isPlaying());
        assertFalse(wakeLock.isHeld());

        // The reminder job alerts again with the page still unread; "view" opens the messages.
        runJob(reminder.getId());
        // The reminder job starts a new alert, because the page is still unread.
        alert = startNext(AlertMessageActivity.class);
        click(alert, R.id.alert_message_button_view_messages);
        assertEquals(MainActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
        // The reminder's alert does not take back the wake lock released on close.
        assertFalse(wakeLock.isHeld());

        // A message whose personal tone is gone sounds the default message tone, kept as the message tone.
        dac.savePageToneId(2);
        dac.saveMessageToneId(5);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + Tone.getTone(9).getResource())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        OnPageMessage message = new OnPageMessage();
        message.setMessageType("MESSAGE");
        message.setSubject("Coffee");
        message.setCreatedOn(System.currentTimeMillis());
        message.setRecipients(Collections.singletonList(ME));
        // sendAs posts the message as OTHER; the push then brings it in like a page.
        sendAs(OTHER, message);
        push();
        waitUntil("the message's tone", () -> AudioHelper.getInstance().isPlaying());
        assertEquals(9, dac.getMessageToneId());
        assertEquals(2, dac.getPageToneId());
    }

    @Test
    public void pagesAreAcknowledgedAndReceiptsMadeOfflineAreSentLater() throws Exception {
        String id = server.sendPage(OTHER, "Load", "Dock 2", ME);
        push();
        // The push alone leaves a DELIVERED status on the server, since push() waits for the
        // delivered receipts.
        assertTrue(statuses(id).contains("DELIVERED"));
        MainActivity main = startNext(MainActivity.class);
        open(main, "Load", ChatActivity.class);
        waitUntil("the read receipt", () -> statuses(id).contains("READ"));

        String later = server.sendPage(OTHER, "Load 2", "Dock 3", ME);
        push();
        // Cuts the network and the server together; idle lets the connectivity broadcast reach the
        // main screen.
        offline(true);
        idle();
        View noConnection = main.findViewById(R.id.list_messages_no_connection);
        assertEquals(View.VISIBLE, noConnection.getVisibility());
        open(main, "Load 2", ChatActivity.class);
        // The read receipt is stored locally as one offline status instead of reaching the server.
        waitUntil("the read receipt to wait offline", () -> dac.getAllOfflineMessageStatus().size() == 1);
        assertFalse(statuses(later).contains("READ"));

        offline(false);
        idle();
        assertEquals(View.GONE, noConnection.getVisibility());
        // Services are started again and the init job is run, and sending the stored receipt is
        // what empties the offline store.
        OnPageApp.initServices();
        runJob(OnPageJobService.ACTION_INIT);
        waitUntil("the read receipt sent", () -> dac.getAllOfflineMessageStatus().isEmpty());
        assertTrue(statuses(later).contains("READ"));
    }

    @Test
    public void aPageIsReadInEmailModeWithItsFullBody() throws Exception {
        dac.saveMessagesMode(string(R.string.messages_mode_email));
        // The server keeps only the first 10 characters of a body: "The whole report text" comes
        // down as "The whole ".
        server.setBodyLimit(10);
        String id = server.sendPage(OTHER, "Report", "The whole report text", ME);
        MainActivity main = startNext(MainActivity.class);
        SwipeRefreshLayout swipe = content(main).getView().findViewById(R.id.swipe_container);
        // The app's refresh listener, taken by reflection, is called directly to poll without a
        // touch gesture.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener listener = refreshListener(swipe);
        pollEnds(listener::onRefresh);
        // The list, its view brought back, still shows that the connection is gone.
        reattach(content(main));
        offline(true);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_messages_no_connection).getVisibility());
        offline(false);
        MessageActivity message = open(main, "Report", MessageActivity.class);
        View page = page(message);
        TextView body = page.findViewById(R.id.message_body);
        assertEquals("The whole ", body.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.message_button_more).getVisibility());
        page.findViewById(R.id.message_button_more).performClick();
        // The more button makes the app fetch the whole body, which then replaces the truncated
        // one on screen.
        waitUntil("the full body", () -> body.getText().toString().equals("The whole report text"));
        assertEquals(View.GONE, page.findViewById(R.id.message_button_more).getVisibility());
        assertEquals("The whole report text", dac.getIncomingMessage(id).getBody());
        // The full body and the read flag are both stored, not only shown.
        assertTrue(dac.getIncomingMessage(id).isRead());
        waitUntil("the read receipt", () -> statuses(id).contains("READ"));
    }

    @Test
    public void aPageIsAnsweredInEmailModeWithAnAnswerAndText() throws Exception {
        dac.saveMessagesMode(string(R.string.messages_mode_email));
        // The saved predefined response is offered after the page's own answers, as the order
        // asserted below shows.
        dac.savePredefinedResponse("On my way");
        String id = sendAsOther("Need help", "At dock 3?", "Yes", "No");
        push();
        MessageActivity message = open(startNext(MainActivity.class), "Need help", MessageActivity.class);
        View page = page(message);
        shadowOf(message).clickMenuItem(R.id.message_fragment_reply);
        assertEquals(View.VISIBLE, page.findViewById(R.id.message_new_reply_bar).getVisibility());
        assertEquals(Arrays.asList("Yes", "No", "On my way"), answers(page.findViewById(R.id.message_new_reply_checkbox)));
        check(page.findViewById(R.id.message_new_reply_checkbox), "Yes");
        ((TextView) page.findViewById(R.id.message_new_reply_input)).setText("in five minutes.\nBring the key");
        // A document goes with this reply, not with the reply of the page next to it in the pager.
        page.findViewById(R.id.message_new_reply_add_attach_button).performClick();
        File plan = new File(app.getCacheDir(), "plan.pdf");
        // A 100-byte file in the cache directory serves as the picked document.
        Files.write(plan.toPath(), new byte[100]);
        pickDocument(startNext(AttachmentActivity.class), plan);
        ViewPager pager = message.findViewById(R.id.message_pager_adapter);
        // With the pager's two pages at 0 and 1, 1 minus the current index gives the other page:
        // current 0 gives 1.
        View next = ((MessagePagerAdapter) pager.getAdapter()).getFragment(1 - pager.getCurrentItem()).getView();
        assertEquals(0, ((ViewGroup) next.findViewById(R.id.message_new_reply_attach_content)).getChildCount());
        page.findViewById(R.id.message_new_reply_send_button).performClick();
        waitUntil("the reply", () -> reply(id) != null);
        // The checked answer is followed by a comma and a space, then the typed text: "Yes" and
        // "in five minutes..." make "Yes, in five minutes...".
        assertEquals("Yes, in five minutes.\nBring the key", reply(id).getString("body"));
        assertEquals("plan.pdf", reply(id).getJSONArray("attachments").getJSONObject(0).getString("name"));
        assertEquals(OTHER, reply(id).getJSONArray("recipients").getString(0));
        waitUntil("the page marked replied", () -> "REPLIED".equals(dac.getIncomingMessage(id).getLastStatus()));
        // The reply sent appears in the page's list of replies.
        waitUntil("the reply listed", () -> ((ListView) page.findViewById(R.id.message_list_replys_content)).getAdapter().getCount() == 1);
    }

    @Test
    public void aChatIsAnsweredFromItsReplyBar() throws Exception {
        String id = sendAsOther("Lunch", "At noon?");
        push();
        ChatActivity chat = open(startNext(MainActivity.class), "Lunch", ChatActivity.class);
        type(chat, R.id.message_new_reply_input, "See you there.\nTable 4");
        // Two documents from the reply bar; the picker covers the chat each time, as on a device.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        for (String name : new String[] {"menu.pdf", "map.pdf"}) {
            File document = new File(app.getCacheDir(), name);
            Files.write(document.toPath(), new byte[100]);
            click(chat, R.id.message_new_reply_add_attach_button);
            host.callActivityOnPause(chat);
            host.callActivityOnStop(chat);
            pickDocument(startNext(AttachmentActivity.class), document);
            host.callActivityOnRestart(chat);
            host.callActivityOnStart(chat);
            host.callActivityOnResume(chat);
        }
        click(chat, R.id.message_new_reply_send_button);
        waitUntil("the reply", () -> reply(id) != null);
        assertEquals("See you there.\nTable 4", reply(id).getString("body"));
        // Both documents travel with one reply.
        assertEquals(2, reply(id).getJSONArray("attachments").length());
        ListView messages = chat.findViewById(R.id.messages_list);
        // Two rows in the chat: the page and the reply.
        waitUntil("the reply in the chat", () -> messages.getAdapter().getCount() == 2);
        assertEquals("REPLIED", dac.getIncomingMessage(id).getLastStatus());
        // The reply is kept as the only outgoing message.
        assertEquals(1, dac.getAllOutgoingMessages().size());
    }

    @Test
    public void anEmptyReplyIsRefused() throws Exception {
        String id = sendAsOther("Lunch", "At noon?");
        push();
        MainActivity main = startNext(MainActivity.class);
        ChatActivity chat = open(main, "Lunch", ChatActivity.class);
        // Sending with an empty input shows the required-input dialog.
        click(chat, R.id.message_new_reply_send_button);
        assertEquals(string(R.string.new_message_input_required), dialogText());

        dac.saveMessagesMode(string(R.string.messages_mode_email));
        // A fresh main screen, started after the mode change, lists pages in email mode, so open()
        // taps the message list and gets a MessageActivity.
        MessageActivity message = open(start(MainActivity.class), "Lunch", MessageActivity.class);
        shadowOf(message).clickMenuItem(R.id.message_fragment_reply);
        // Input of spaces only is refused like empty input.
        type(message, R.id.message_new_reply_input, "   ");
        page(message).findViewById(R.id.message_new_reply_send_button).performClick();
        idle();
        assertEquals(string(R.string.new_message_input_required), dialogText());
        // Neither refusal sent anything: ME has no sent pages on the server and no reply exists.
        assertTrue(server.sentPages(ME).length() == 0 && reply(id) == null);
    }

    @Test
    public void thePollerAsksFromItsRevisionAndKeepsStatusesOfItsOwnPages() throws Exception {
        sendAsOther("Shift", "Swap on Friday?");
        push();
        // After the first poll the stored revision is no longer "0"; the next poll must ask from
        // it and move it forward.
        String revision = dac.getPollerRevision();
        assertNotEquals("0", revision);
        ChatActivity chat = open(startNext(MainActivity.class), "Shift", ChatActivity.class);
        type(chat, R.id.message_new_reply_input, "Fine");
        click(chat, R.id.message_new_reply_send_button);
        waitUntil("the reply", () -> dac.getAllOutgoingMessages().size() == 1);
        String mine = dac.getAllOutgoingMessages().get(0).getId();
        // A page ME sent from another device, so the app holds no outgoing copy of it.
        String elsewhere = server.sendPage(ME, "Sent from elsewhere", "x", OTHER);
        // OTHER reads both of ME's pages; only the reply sent from this app should keep the status
        // locally.
        acknowledge(OTHER, mine, "READ");
        acknowledge(OTHER, elsewhere, "READ");
        String next = server.sendPage(OTHER, "Next", "y", ME);
        push();
        assertNotNull(dac.getIncomingMessage(next));
        // Revisions are compared as numbers, not as strings.
        assertTrue(Long.parseLong(dac.getPollerRevision()) > Long.parseLong(revision));
        assertEquals(Collections.singletonList(OTHER + " READ"), statusesHere(mine));
        assertTrue(dac.getMessageStatus(elsewhere).isEmpty());
    }

    // ---------------------------------------------------------------------------------------------

    /** The host hands a push to the app's messaging service; the poll it starts runs to its end. */
    private void push() {
        // The service is created without starting it; the message data carries a single "message"
        // entry.
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        pollEnds(() -> service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("message", "new page"))));
        // Returns only once the delivered receipts of every held page are on the server.
        waitUntil("the delivered receipts", this::receiptsSent);
    }

    /** Runs the trigger and waits until the poll it starts has ended. */
    private void pollEnds(Runnable trigger) {
        // A receiver of its own counts only the stops that come after this call, so stops of
        // earlier polls are not mixed in.
        int[] ends = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends[0]++;
            }
        };
        // Registered before the trigger runs, so that a poll ending at once is not missed.
        app.registerReceiver(receiver, new IntentFilter("EVENT_POLLER_STOPS"));
        trigger.run();
        waitUntil("the poll to end", () -> ends[0] > 0);
        // Unregistered so that receivers from earlier calls do not pile up on the app.
        app.unregisterReceiver(receiver);
    }

    /**
     * A finger pulls the list down from its top past the threshold and lets go: the layout starts
     * refreshing. It calls its listener when the spinner has moved into place, an animation that
     * does not run under Robolectric, so the test calls the listener then.
     */
    private void pull(SwipeRefreshLayout layout) throws Exception {
        // Every event carries the same time, so the gesture is seen as one quick drag.
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Forty moves of 20 pixels, from y 20 to y 800, take the finger far past the pull
        // threshold.
        for (int y = 20; y <= 800; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 800, 0));
        assertTrue("the pull did not start a refresh", layout.isRefreshing());
        // Stands in for the spinner animation's end, which is when the layout would call the
        // listener.
        refreshListener(layout).onRefresh();
    }

    /** The listener the app gave the layout. */
    private androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        // The listener sits in a private field of the androidx class; reading it from the app's
        // layout works because the app's layout extends that class.
        Field field = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) field.get(layout);
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    /** WorkManager's pending job, if any. */
    private JobInfo workJob() {
        // The first pending job run by WorkManager's SystemJobService; null when WorkManager has
        // nothing scheduled.
        for (JobInfo job : jobs().getAllPendingJobs()) {
            if (job.getService().getClassName().equals(SystemJobService.class.getName())) {
                return job;
            }
        }
        return null;
    }

    /** No network on the device and the server out of reach, or both back. */
    private void offline(boolean offline) throws Exception {
        // A null active network info is how the shadow reports no connection; going back online
        // restores the info saved in setup.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(offline ? null : network);
        // The system tells the apps that the network went or came.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The server is cut off too, so the app cannot reach it by any path while offline.
        server.setReachable(!offline);
        this.offline = offline;
    }

    private Fragment content(MainActivity main) {
        // The fragment currently shown in the main screen's content frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Taps the row of the subject in the main screen's list and returns the screen it opens. */
    private <T extends Activity> T open(MainActivity main, String subject, Class<T> screen) {
        // Chats are listed in the subjects list, and every other screen's rows are in the message
        // list.
        ListView list = content(main).getView().findViewById(
                screen == ChatActivity.class ? R.id.subjects_list : R.id.message_list_view);
        waitUntil("the row of " + subject, () -> position(list, subject) >= 0);
        // The position is found again after the wait, because the list may have changed while
        // waiting.
        int position = position(list, subject);
        // The row's view comes from the adapter, since under Robolectric the list may not have
        // laid out its children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return startNext(screen);
    }

    private int position(ListView list, String subject) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows hold either messages or subjects; any other item type fails the cast.
            String text = item instanceof OnPageMessage ? ((OnPageMessage) item).getSubject()
                    : ((OnPageSubject) item).getSubject();
            if (subject.equals(text)) {
                return i;
            }
        }
        // -1 means no row has that subject yet.
        return -1;
    }

    /** The view of the message shown in the message screen's pager. */
    private View page(MessageActivity message) {
        ViewPager pager = message.findViewById(R.id.message_pager_adapter);
        // The fragment of the pager's current item gives the page on screen, not the one beside
        // it.
        return ((MessagePagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    private List<String> answers(RadioGroup group) {
        List<String> texts = new ArrayList<>();
        // Only radio buttons count, in the order they appear in the group.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private void check(RadioGroup group, String answer) {
        // Clicks every button whose text matches, so duplicate answers are all clicked.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton && ((RadioButton) group.getChildAt(i)).getText().toString().equals(answer)) {
                group.getChildAt(i).performClick();
            }
        }
    }

    /** The other party, on a device of its own, sends a page that may be answered. */
    private String sendAsOther(String subject, String body, String... answers) {
        // A PAGE that allows replies, with mutable lists for the answers and the recipients.
        OnPageMessage page = new OnPageMessage();
        page.setMessageType("PAGE");
        page.setSubject(subject);
        page.setBody(body);
        page.setCreatedOn(System.currentTimeMillis());
        page.setReplyAllowed(true);
        page.setPossibleAnswers(new ArrayList<>(Arrays.asList(answers)));
        page.setRecipients(new ArrayList<>(Collections.singletonList(ME)));
        return sendAs(OTHER, page);
    }

    /** Whether the server has the receipts of every page the app holds: delivered, and read if read. */
    private boolean receiptsSent() {
        // Checks the store's pages one by one; with no pages held it returns true.
        for (OnPageMessage page : DataAccessController.getInstance().getAllIncomingMessages()) {
            List<String> types = statuses(page.getSenderOpid(), page.getId());
            // Fails when DELIVERED is missing, or when the page is read but READ is missing: &&
            // binds tighter than ||.
            if (!types.contains("DELIVERED") || page.isRead() && !types.contains("READ")) {
                return false;
            }
        }
        return true;
    }

    private List<WorkInfo.State> workInfos() {
        List<WorkInfo.State> states = new ArrayList<>();
        try {
            // Reads the states of the unique work named "work_poller", blocking on the future;
            // checked exceptions become AssertionError so callers in lambdas need not catch them.
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("work_poller").get()) {
                states.add(info.getState());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return states;
    }

    private List<String> statuses(String messageId) {
        // Pages in these tests come from OTHER, so the sender defaults to it.
        return statuses(OTHER, messageId);
    }

    /** The statuses the user gave, on the server, to a page the sender sent. */
    private List<String> statuses(String sender, String messageId) {
        List<String> types = new ArrayList<>();
        try {
            // Looks through the sender's sent pages on the server for the id and keeps only the
            // statuses ME gave; the list is empty when the page or the statuses are not found.
            JSONArray pages = server.sentPages(sender);
            for (int i = 0; i < pages.length(); i++) {
                if (pages.getJSONObject(i).getString("id").equals(messageId)) {
                    JSONArray list = pages.getJSONObject(i).getJSONArray("statuses");
                    for (int j = 0; j < list.length(); j++) {
                        if (list.getJSONObject(j).getString("opid").equals(ME)) {
                            types.add(list.getJSONObject(j).getString("type"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return types;
    }

    /** The reply the user sent, on the server, to the page; null if none. */
    private JSONObject reply(String messageId) {
        try {
            // The first page ME sent whose repliedToMessageId equals the id.
            JSONArray pages = server.sentPages(ME);
            for (int i = 0; i < pages.length(); i++) {
                if (pages.getJSONObject(i).getString("repliedToMessageId").equals(messageId)) {
                    return pages.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The statuses the app keeps for a page the user sent, as "opid type". */
    private List<String> statusesHere(String messageId) {
        List<String> list = new ArrayList<>();
        // Joins each status's opid and type with a space, giving entries like OTHER + " READ".
        for (MessageStatus status : dac.getMessageStatus(messageId)) {
            list.add(status.getOpid() + " " + status.getType());
        }
        return list;
    }
}
