package com.zalvenex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.impl.WorkManagerImpl;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.AttachmentActivity;
import com.zalvenex.ui.activity.LoginActivity;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.AddMessageStatusRequest;
import com.zalvenex.ws.rest.request.LoginAccountRequest;
import com.zalvenex.ws.rest.request.SendMessageRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Timer;

import server.PagingServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server in-process, the app as Robolectric starts it, and the
 * steps a user takes on its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String PASSWORD = "secret123";

    /** The app's singletons outlive a test inside Robolectric's sandbox; each test starts without them. */
    private static final String[] SINGLETONS = {
            "com.zalvenex.controller.DataAccessController", "com.zalvenex.controller.StatusController",
            "com.zalvenex.controller.fcm.GcmController", "com.zalvenex.controller.LogoutController",
            "com.zalvenex.controller.ContactsController", "com.zalvenex.controller.AttachmentController",
            "com.zalvenex.controller.AlarmController", "com.zalvenex.controller.PollerController",
            "com.zalvenex.task.CheckLoginStatusTask", "com.zalvenex.task.SendWelcomeTask",
            "es.dratafen.skeleton.util.AudioHelper"};

    protected PagingServer server;
    protected Application app;

    @Before
    public void setUpServerAndApp() {
        server = PagingServer.startIfNeeded();
        assertNotNull("another process holds the stand-in server's port", server);
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void forgetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof Timer) {
                        ((Timer) field.get(null)).cancel();
                    }
                    field.set(null, null);
                }
            }
        }
        WorkManagerImpl.setDelegate(null);
        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    /** Runs the main looper, while the app's background threads work, until the condition holds. */
    protected void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account on the server, with a contact-friendly name and e-mail. */
    protected String account(String opid) throws Exception {
        server.createAccount(opid, PASSWORD, "First", opid.substring(0, 1).toUpperCase() + opid.substring(1), opid + "@zalvenex.example");
        return opid;
    }

    /** The other party's own device, logged in as its app does; its device id. */
    protected String otherDevice(String opid) {
        assertTrue(WSManager.loginAccount(new LoginAccountRequest(opid, "device-" + opid, "", PASSWORD)).isSuccess());
        return "device-" + opid;
    }

    /** The other party's device sends the page, as its app does; the page's id. */
    protected String sendAs(String from, OnPageMessage page) {
        return WSManager.sendMessage(new SendMessageRequest(from, otherDevice(from), page)).getMessageId();
    }

    /** The other party's device reports a status on a page it got. */
    protected void acknowledge(String by, String pageId, String status) {
        assertTrue(WSManager.addMessageStatus(new AddMessageStatusRequest(by, otherDevice(by), pageId, status)).isSuccess());
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The app's next screen of the given type, once the app has started it; screens of other apps
     * it started on the way (pickers, settings) are passed over.
     */
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent[] found = {null};
        waitUntil(type.getSimpleName() + " to be started", () -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return start(type, found[0]);
    }

    /** Logs in on the login screen with id and password, as the user does, and waits for the result. */
    protected LoginActivity logIn(String opid, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_input_opid, opid);
        type(login, R.id.login_input_password, password);
        click(login, R.id.login_button_login);
        waitUntil("the login to end", () -> !login.isFinishing() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.contenido) != null
                && ShadowDialog.getLatestDialog().isShowing() || login.isFinishing());
        return login;
    }

    /** Logs in and accepts the welcome, as a first login does; the app is then on its main screen. */
    protected void logInAndAccept(String opid) {
        logIn(opid, PASSWORD);
        click(ShadowDialog.getLatestDialog(), R.id.accept);
        waitUntil("the welcome to be sent", () -> DataAccessController.getInstance().isWelcomeSent());
    }

    /** Logs in (first login, welcome accepted) and returns the main screen. */
    protected MainActivity mainScreen(String opid) {
        logInAndAccept(opid);
        return startNext(MainActivity.class);
    }

    /** Picks the drawer's entry, as the user does, and returns the fragment it shows. */
    protected Fragment drawer(MainActivity main, int index) {
        ListView slider = main.findViewById(R.id.main_slider_left);
        slider.performItemClick(slider.getAdapter().getView(index, null, slider), index, index);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** The host takes the fragment's view down and brings it back, as for a screen on the back stack. */
    protected void reattach(Fragment fragment) {
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNow();
        idle();
    }

    /** In AttachmentActivity, picks a document with the file browser, as the picker app answers. */
    protected void pickDocument(AttachmentActivity picker, File document) {
        click(picker, R.id.popup_file_browser);
        answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    }

    /** The other app the picker started gives its result. */
    protected void answer(Activity picker, int result, Intent data) {
        Intent started = shadowOf(picker).getNextStartedActivityForResult().intent;
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && !i.filterEquals(started); ) {
            i = shadowOf(app).getNextStartedActivity();
        }
        shadowOf(picker).receiveResult(started, result, data);
        idle();
    }

    /** Taps the list's row at position. */
    protected void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Runs a pending job, the app's own or WorkManager's, as the system's JobScheduler does when it is due. */
    protected void runJob(int jobId) {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        assertNotNull("job " + jobId + " is not scheduled", job);
        JobService service;
        try {
            service = Robolectric.setupService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        idle();
    }

    /** The first view of the type in the view tree, e.g. the list of a popup. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + app.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    protected void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The text of the app's own alert dialog on screen. */
    protected String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView content = dialog.findViewById(R.id.contenido);
        return content != null ? content.getText().toString() : null;
    }

    /** The text of the validation popup on a field. */
    protected String popupText() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        return ((TextView) popup.getContentView().findViewById(R.id.popup_text)).getText().toString();
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }
}
