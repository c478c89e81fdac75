package com.zalvenex.jobs;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalvenex.AppTestCase;
import com.zalvenex.Config;
import com.zalvenex.R;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ui.activity.MainActivity;

import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Steps on the main screen and the host's part (scheduled jobs, system providers) for the job tests. */
public abstract class MainScreenCase extends AppTestCase {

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

    /** Taps the list's row at position. */
    protected void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The first ListView in the view tree, e.g. the list of a popup. */
    protected static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Runs a job the app scheduled, as the system's JobScheduler does when it is due. */
    protected void runJob(int jobId) {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("job " + jobId + " is not scheduled", scheduler.getPendingJob(jobId));
        assertEquals(OnPageJobService.class.getName(), scheduler.getPendingJob(jobId).getService().getClassName());
        JobParameters params = new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
        Robolectric.setupService(OnPageJobService.class).onStartJob(params);
        idle();
    }

    /** Logs the account in on another device, as the other party's own app does. */
    protected void logInOnAnotherDevice(String opid) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Config.getProperty("URLPATH_REST_SERVICE") + "/account/login2").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"caller\":{\"opid\":\"" + opid + "\",\"deviceId\":\"other-" + opid + "\"},\"password\":\"" + PASSWORD + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    /**
     * Stands in for a system content provider (the address book, the media store): one table per
     * path, kept in an in-memory database, queried with the caller's selection.
     */
    public static class FakeProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            return true;
        }

        private String table(Uri uri) {
            return uri.getPath().substring(1).replace('/', '_');
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            StringBuilder columns = new StringBuilder();
            for (String key : values.keySet()) {
                columns.append(columns.length() == 0 ? "" : ",").append(key)
                        .append(values.get(key) instanceof String ? " TEXT" : " INTEGER");
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + columns + ")");
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
