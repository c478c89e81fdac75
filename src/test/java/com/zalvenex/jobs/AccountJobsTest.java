/*
 * Drives the app's account lifecycle end to end against the paging server: background work started
 * at launch, the database upgrade from version 4, logins by id, by Okta email and by OneLogin
 * email, registration, password reset, logout, forced logout, remote wipe, push token sync, and
 * login errors. Each test creates accounts on the server, works the real screens by typing and
 * clicking, and waits for the result dialog or popup. It then checks that three things agree: the
 * shown text, the local state in DataAccessController, and what the server recorded for this
 * device's session.
 */
package com.zalvenex.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalvenex.AppTestCase;
import com.zalvenex.R;
import com.zalvenex.controller.DBController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.LogoutController;
import com.zalvenex.controller.fcm.MyFcmListenerService;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ui.activity.LoginActivity;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ui.activity.OktaLoginActivity;
import com.zalvenex.ui.activity.OneLoginLoginActivity;
import com.zalvenex.ui.activity.RegisterActivity;
import com.zalvenex.ui.activity.SplashActivity;
import com.zalvenex.ui.activity.utils.ViewUtils;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import server.PagingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTestCase {

    /**
     * The host runs the manifest's start-up provider once per process, and androidx.startup
     * remembers that across tests while AppTestCase forgets WorkManager after each: set it up
     * again as the provider does.
     */
    /** The device session the server holds for this app's device. */
    private JSONObject session(String opid) throws Exception {
        // The session is keyed by this install's device id inside the account's "sessions" object,
        // so the assertions see what the server holds for exactly this device; getJSONObject
        // throws if no such session exists yet.
        return server.accountInfo(opid).getJSONObject("sessions").getJSONObject(DataAccessController.getInstance().getDeviceId());
    }

    /** Waits for the result dialog of a login screen's task. */
    private void waitForDialog() {
        // All three conditions must hold at once: a latest dialog exists, it is showing, and it
        // has inflated R.id.contenido, so a dialog still being built does not end the wait.
        waitUntil("the result dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.contenido) != null);
    }

    @Test
    public void startTheAppAndItsServices() throws Exception {
        account("alice0");
        logInAndAccept("alice0");
        WorkManager work = WorkManager.getInstance(app);
        // Checked before the init job so that the ENQUEUED state below can only come from
        // ACTION_INIT.
        assertTrue(work.getWorkInfosForUniqueWork("work_poller").get().isEmpty());
        runJob(OnPageJobService.ACTION_INIT);
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("work_poller").get().get(0).getState());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The action constants are used as JobScheduler job ids, so each pending job is looked up
        // by the action that scheduled it.
        assertNotNull(jobs.getPendingJob(OnPageJobService.ACTION_CONTACTS_SYNC));
        assertNotNull(jobs.getPendingJob(OnPageJobService.ACTION_REMOVE_ATTACH));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first posted notification is taken as the service's running one; it must be ongoing
        // and sit on a registered channel, which Android requires from version 8 on for it to
        // show.
        Notification running = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(notifications.getNotificationChannel(running.getChannelId()));
        assertEquals(ViewUtils.getTextToneProfile(app, DataAccessController.getInstance().getToneProfile()), shadowOf(running).getContentText());
        // The launcher goes straight to the main screen while logged in.
        SplashActivity splash = start(SplashActivity.class);
        // The splash is already finishing without any idling, unlike assertSplashLeadsToLogin,
        // which has to let three seconds pass for the logged-out case.
        assertTrue(splash.isFinishing());
        startNext(MainActivity.class);
    }

    /** The app started over the database of an old install, at version 4. */
    @Test
    public void anOldDatabaseIsUpgradedOrNotOpenedAtAll() {
        // Builds by hand a database in the shape of version 4, each table with just the listed
        // columns, so that a DBController asking for version 11 takes the upgrade path from 4.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db"), null);
        for (String table : new String[]{"settings (settings_contacts_revision)", "out_messages (out_messages_id)",
                "in_messages (in_messages_id, in_messages_allow_reply, in_messages_opid)", "contacts (contacts_opid)", "predefined_table (text)"}) {
            old.execSQL("create table " + table);
        }
        old.execSQL("insert into in_messages values ('p1', 1, 'bob'), ('p1', 1, 'bob')");
        old.setVersion(4);
        old.close();
        // Two pages share an id, so their unique index fails: the open fails and nothing changes.
        assertThrows(SQLiteConstraintException.class, () -> new DBController(app, "old.db", 11));
        // Opened directly rather than through DBController, to show that the failed open left the
        // version at 4 and to remove one duplicate.
        old = SQLiteDatabase.openDatabase(app.getDatabasePath("old.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(4, old.getVersion());
        // rowid 2 is the second of the two identical inserted rows, so one 'p1' row remains and
        // the unique index can then be built.
        old.execSQL("delete from in_messages where rowid = 2");
        old.close();
        // The next start upgrades it.
        assertEquals(11, new DBController(app, "old.db", 11).getWritableDatabase().getVersion());
    }

    /**
     * A successful id login must agree in three places: the welcome dialog, the controller's
     * username and logged-in flag, and the server's session for this device.
     */
    @Test
    public void logInWithIdAndPassword() throws Exception {
        account("alice1");
        logIn("alice1", PASSWORD);
        assertEquals(string(R.string.login_welcome_message), dialogText());
        DataAccessController dac = DataAccessController.getInstance();
        assertEquals("alice1", dac.getUsername());
        assertTrue(dac.isUserLoggedIn());
        assertTrue(session("alice1").getBoolean("loggedIn"));
    }

    @Test
    public void logInWithEmailThroughOkta() throws Exception {
        // The email is built from the account id; after login the stored username is the id olga1,
        // not the email.
        account("olga1");
        OktaLoginActivity okta = start(OktaLoginActivity.class);
        type(okta, R.id.email_edit_text, "olga1@zalvenex.example");
        type(okta, R.id.password_edit_text, "wrongpass1");
        click(okta, R.id.login_button);
        waitForDialog();
        // A wrong password through Okta shows the no-connection message rather than a credentials
        // error, and the user stays logged out.
        assertEquals(string(R.string.dialog_error_msg_no_connection), dialogText());
        assertFalse(DataAccessController.getInstance().isUserLoggedIn());
        type(okta, R.id.password_edit_text, PASSWORD);
        click(okta, R.id.login_button);
        // waitForDialog would return at once here because the earlier error dialog may still be
        // the latest one showing, so the wait is for its text to become the welcome instead.
        waitUntil("the welcome", () -> string(R.string.login_welcome_message).equals(dialogText()));
        assertEquals("olga1", DataAccessController.getInstance().getUsername());
        assertTrue(session("olga1").getBoolean("loggedIn"));
    }

    @Test
    public void logInWithEmailThroughOneLogin() throws Exception {
        account("owen1");
        OneLoginLoginActivity oneLogin = start(OneLoginLoginActivity.class);
        type(oneLogin, R.id.email_edit_text, "owen1@zalvenex.example");
        type(oneLogin, R.id.password_edit_text, PASSWORD);
        click(oneLogin, R.id.login_button);
        // This login gets the welcome on the first try, with the same id-from-email mapping as the
        // Okta path.
        waitForDialog();
        assertEquals(string(R.string.login_welcome_message), dialogText());
        assertEquals("owen1", DataAccessController.getInstance().getUsername());
        assertTrue(session("owen1").getBoolean("loggedIn"));
    }

    @Test
    public void registerANewAccount() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.register_input_firstname, "Rita");
        type(register, R.id.register_input_lastname, "Reyes");
        type(register, R.id.register_email, "rita@zalvenex.example");
        type(register, R.id.register_onpage_id, "rita1");
        type(register, R.id.register_password, PASSWORD);
        type(register, R.id.register_retype_password, PASSWORD);
        click(register, R.id.register_button);
        // The first click, with the terms box unchecked, only raises the accept-terms popup; the
        // second click after ticking it goes through.
        assertEquals(string(R.string.register_accept_term), popupText());
        ((CheckBox) register.findViewById(R.id.register_check_terms)).setChecked(true);
        click(register, R.id.register_button);
        waitForDialog();
        assertEquals(string(R.string.login_welcome_message), dialogText());
        // Reading the account back from the server shows that the form's email reached the new
        // account under the typed id.
        assertEquals("rita@zalvenex.example", server.accountInfo("rita1").getString("email"));
        assertEquals("rita1", DataAccessController.getInstance().getUsername());
    }

    @Test
    public void forgotPasswordThenSetANewOne() throws Exception {
        account("tommy1");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_forget_password);
        type(login, R.id.forget_input_password, "tommy1");
        click(login, R.id.forget_button_login);
        waitForDialog();
        // The confirmation names the address the temporary password went to, which is the
        // account's email built from its id.
        assertEquals(string(R.string.login_temporary_password_has_been_sent, "tommy1@zalvenex.example"), dialogText());
        String temporary = server.getTempPassword("tommy1");
        assertNotNull(temporary);

        // J7: the temporary password asks for a new one, which then logs in.
        login = logIn("tommy1", temporary);
        assertEquals(string(R.string.login_change_password_required), dialogText());
        // Accepting this dialog keeps the user on the login screen and reveals the reset form, as
        // the visibility check shows.
        click(ShadowDialog.getLatestDialog(), R.id.accept);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_cont_reset_password).getVisibility());
        type(login, R.id.reset_input_pass, "newpass12");
        // The second field differs by one character, so the reset is refused locally with a popup.
        type(login, R.id.reset_input_pass_again, "newpass13");
        click(login, R.id.reset_button_login);
        assertEquals(string(R.string.reset_password_no_match), popupText());
        type(login, R.id.reset_input_pass_again, "newpass12");
        click(login, R.id.reset_button_login);
        // The wait is on the dialog text changing, because the earlier change-password dialog may
        // still be the latest one.
        waitUntil("the welcome", () -> string(R.string.login_welcome_message).equals(dialogText()));
        // The new password must now be stored both on the server and locally.
        assertEquals("newpass12", server.accountInfo("tommy1").getString("password"));
        assertEquals("newpass12", DataAccessController.getInstance().getPassword());
    }

    @Test
    public void welcomeMessage() throws Exception {
        account("wendy1");
        logInAndAccept("wendy1");
        // Logging in makes the system opid send a welcome page whose first recipient is the new
        // user.
        JSONArray welcome = server.sentPages(PagingServer.SYSTEM_OPID);
        assertEquals("wendy1", welcome.getJSONObject(0).getJSONArray("recipients").getString(0));
        startNext(MainActivity.class);
    }

    @Test
    public void logOut() throws Exception {
        account("louis1");
        logInAndAccept("louis1");
        MainActivity main = startNext(MainActivity.class);
        // The init job runs first so that a poller exists for assertPollerStopped to find stopped
        // after the logout.
        runJob(OnPageJobService.ACTION_INIT);
        ListView drawer = main.findViewById(R.id.main_slider_left);
        // Both the position and the id passed to the left drawer are 6; the dialog that follows
        // shows that this entry asks to confirm a logout.
        drawer.performItemClick(null, 6, 6);
        // The idle lets the click's posted work run, so the confirmation dialog is up before its
        // text is read.
        idle();
        assertEquals(string(R.string.dialog_alert_msg_confirm_logout), dialogText());
        click(ShadowDialog.getLatestDialog(), R.id.accept);
        waitUntil("the logout", main::isFinishing);
        assertFalse(DataAccessController.getInstance().isUserLoggedIn());
        // Logging out must also end the session on the server, not only clear the local flag.
        assertFalse(session("louis1").getBoolean("loggedIn"));
        assertPollerStopped();
        assertSplashLeadsToLogin();
    }

    /** No poll is left pending for the account that left. */
    private void assertPollerStopped() throws Exception {
        // Passes on an empty list or when every entry is finished (succeeded, failed or
        // cancelled); any ENQUEUED or RUNNING poll fails it.
        for (WorkInfo poll : WorkManager.getInstance(app).getWorkInfosForUniqueWork("work_poller").get()) {
            assertTrue(poll.getState().isFinished());
        }
    }

    private void assertSplashLeadsToLogin() {
        // The splash started by the ended screen is brought up, then three seconds of main-looper
        // time pass so its delayed hand-off runs; with no user logged in, the next screen must be
        // login.
        SplashActivity splash = startNext(SplashActivity.class);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        startNext(LoginActivity.class);
    }

    @Test
    public void sessionCheckForcesLogout() throws Exception {
        account("sammy1");
        logInAndAccept("sammy1");
        // Sessions are ended on the server before the main screen opens, so the main screen's own
        // session check finds none and logs out with no user action.
        server.endSessions("sammy1");
        MainActivity main = startNext(MainActivity.class);
        waitUntil("the forced logout", main::isFinishing);
        assertFalse(DataAccessController.getInstance().isUserLoggedIn());
        assertSplashLeadsToLogin();
    }

    @Test
    public void remoteWipe() throws Exception {
        account("will1");
        logInAndAccept("will1");
        MainActivity main = startNext(MainActivity.class);
        server.sendWipe("will1");
        // The wipe is only queued on the server; this push with message "new" is what makes the
        // app act on it.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage("push", Collections.singletonMap("message", "new")));
        // Waiting for LogoutController's process to finish as well as the screen keeps the checks
        // below from running while the wipe is still under way.
        waitUntil("the wipe", () -> main.isFinishing() && !LogoutController.getInstance().isProcessStarted());
        DataAccessController dac = DataAccessController.getInstance();
        // After a wipe the username is the empty string.
        assertEquals("", dac.getUsername());
        assertFalse(session("will1").getBoolean("loggedIn"));
        assertPollerStopped();
        // The wipe page is reported read, so it does not wipe again at the next login.
        waitUntil("the wipe's receipts", () -> server.sentPages(PagingServer.SYSTEM_OPID).toString().contains("\"READ\""));
        assertSplashLeadsToLogin();
    }

    @Test
    public void pushRegistrationAndTokenSync() throws Exception {
        account("piper1");
        logInAndAccept("piper1");
        DataAccessController dac = DataAccessController.getInstance();
        assertTrue(dac.isPushRegistered());
        assertEquals(dac.getPushRegistrationId(), session("piper1").getString("pushToken"));
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("token-2");
        // These are checked right after onNewToken returns, with no wait, so the server's session
        // already holds the new token by then.
        assertEquals("token-2", session("piper1").getString("pushToken"));
        assertEquals("token-2", dac.getPushRegistrationId());
    }

    @Test
    public void idAndPasswordValidation() {
        LoginActivity login = start(LoginActivity.class);
        // Each case is an id, a password and the expected popup: an empty id, a three-character
        // id, an email form, an id containing "_" and "!", and a valid id with an empty password.
        String[][] cases = {{"", "x", string(R.string.login_fill_onpageid)}, {"abc", "x", string(R.string.login_opid_short)},
                {"abc@zalvenex.example", "x", string(R.string.login_opid_not_valid)},
                {"ab_cd!", "x", string(R.string.login_opid_not_recognized)}, {"alice9", "", string(R.string.login_fill_password)}};
        for (String[] c : cases) {
            type(login, R.id.login_input_opid, c[0]);
            type(login, R.id.login_input_password, c[1]);
            click(login, R.id.login_button_login);
            // The typed id is the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], popupText());
        }
        // None of the five cases reached a result dialog; each one stopped at its popup.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void loginErrorsFromTheServer() throws Exception {
        account("alice2");
        logIn("alice2", "wrongpass1");
        assertEquals(string(R.string.login_wrong_credentials), dialogText());
        // Each account state set on the server maps to its own login message, checked with the
        // correct password so only the state can cause it.
        server.setAccountState("alice2", "SUSPENDED");
        logIn("alice2", PASSWORD);
        assertEquals(string(R.string.login_suspended_account_json), dialogText());
        server.setAccountState("alice2", "BLOCKED");
        logIn("alice2", PASSWORD);
        assertEquals(string(R.string.login_account_is_blocked), dialogText());
        server.setAccountState("alice2", "ACTIVE");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_forget_password);
        type(login, R.id.forget_input_password, "alice2");
        click(login, R.id.forget_button_login);
        waitForDialog();
        // The temporary password is requested first, then expired on the server, so the login with
        // it gets the expired message.
        server.expireTempPassword("alice2");
        logIn("alice2", server.getTempPassword("alice2"));
        assertEquals(string(R.string.login_temp_password_expired), dialogText());

        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.register_input_firstname, "Al");
        type(register, R.id.register_input_lastname, "Ice");
        type(register, R.id.register_email, "other@zalvenex.example");
        // The id alice2 already exists, so registering it again with another email is refused.
        type(register, R.id.register_onpage_id, "alice2");
        type(register, R.id.register_password, PASSWORD);
        type(register, R.id.register_retype_password, PASSWORD);
        ((CheckBox) register.findViewById(R.id.register_check_terms)).setChecked(true);
        click(register, R.id.register_button);
        waitForDialog();
        assertEquals(string(R.string.register_opid_already_use), dialogText());
    }
}
