/*
 * Serves content-provider calls from one in-memory SQLite database made in onCreate. Insert
 * creates a table for the uri on first use and adds a row to it, and query reads that table with
 * the caller's projection, selection, arguments and order.
 */
package com.zalvenex.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for a system content provider (the address book, the media store): one table per
 * path, kept in an in-memory database, queried with the caller's selection.
 */
public class FakeProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri) {
        // Builds the table name from the uri path by dropping the leading slash and joining the
        // segments with underscores, so the path /contacts/phones maps to the table
        // contacts_phones.
        return uri.getPath().substring(1).replace('/', '_');
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder columns = new StringBuilder();
        for (String key : values.keySet()) {
            // Column types come from the inserted values: a String value makes a TEXT column and
            // any other value makes an INTEGER one.
            columns.append(columns.length() == 0 ? "" : ",").append(key)
                    .append(values.get(key) instanceof String ? " TEXT" : " INTEGER");
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + columns + ")");
        // The returned uri ends in the new row id, or in -1 when SQLiteDatabase.insert cannot add
        // the row.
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
