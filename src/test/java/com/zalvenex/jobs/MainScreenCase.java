package com.zalvenex.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;


import com.zalvenex.AppTestCase;
import com.zalvenex.Config;


import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** Steps on the main screen and the host's part (scheduled jobs, system providers) for the job tests. */
public abstract class MainScreenCase extends AppTestCase {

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
