/*
 * Stores the user's predefined response texts in a table keyed by an autoincrement index. save
 * encrypts new texts and sets the crypto flag. getAll decrypts flagged rows and returns older,
 * unflagged ones as stored. update first reads the row's flag through getCryptoStatus, so
 * rewritten text keeps the format the row already has. Static methods create and upgrade the
 * table.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalvenex.model.PredefinedResponse;
import com.zalvenex.ui.activity.utils.CryptoUtils;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class ResponsesDao {

    private static final String TAG = "ResponsesDao";

    protected static final String PREDEFINED_RESPONSES_TABLE = "predefined_table";

    protected static final String PREDEFINED_RESPONSES_INDEX = "predefined_index";

    protected static final String PREDEFINED_RESPONSES_TEXT = "predefined_text";
    /**
     * 1 means the text column is encrypted; rows from before the version 11 upgrade keep 0.
     */
    protected static final String CRYPTO = "predefined_crypto";

    /**
     * SQLite does not enforce the varchar length, so longer or encrypted text still fits.
     */
    protected static final String PREDEFINED_RESPONSES_CREATE =
            "create table "
                    + PREDEFINED_RESPONSES_TABLE + " (" + PREDEFINED_RESPONSES_INDEX + " integer primary key AUTOINCREMENT, "
                    + PREDEFINED_RESPONSES_TEXT + " varchar(150), "
                    + CRYPTO + " bool default 0"
                    + ");";

    private SQLiteDatabase _db;

    public ResponsesDao(SQLiteDatabase _db) {
        this._db = _db;
    }


    /**
     * Errors are logged and not rethrown.
     */
    public static void createTable(SQLiteDatabase database) {
        try {
            database.execSQL(PREDEFINED_RESPONSES_CREATE);
            AppLog.d(TAG, "table created");

        } catch (Exception e) {
            AppLog.e(TAG, "Error creating the table", e);
        }
    }

    /**
     * Runs in one transaction. An SQLException rolls the step back and is logged and rethrown.
     */
    public static void upgradeTable(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        database.beginTransaction();

        try {
            // The only upgrade step; existing rows get 0 and are read back as plain text.
            if (oldVersion <= 10 && newVersion >= 11) {
                database.execSQL("ALTER TABLE " + PREDEFINED_RESPONSES_TABLE + " ADD COLUMN " + CRYPTO + " BOOL DEFAULT 0");
            }
            AppLog.d(TAG, "Table upgrade completed from old: " + oldVersion + " to: " + newVersion);
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error upgrading the table", e);
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes every row but keeps the table.
     */
    public void reset() {
        try {
            _db.delete(PREDEFINED_RESPONSES_TABLE, null, null);
        } catch (Exception e) {
            AppLog.e(TAG, "Error deleting from the table", e);
        }
    }

    /**
     * Null or empty text is ignored. Each call inserts a new row, so saving the same text twice
     * gives two entries.
     */
    public void save(final String response) {
        if (!GeneralUtils.isNullOrEmpty(response)) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put(PREDEFINED_RESPONSES_TEXT, CryptoUtils.encryptMsg(response));
                contentValues.put(CRYPTO, 1);
                _db.insert(PREDEFINED_RESPONSES_TABLE, null, contentValues);
            } catch (Exception e) {
                AppLog.e(TAG, "Error saving in the table", e);
            }
        }
    }

    /**
     * Matches on the index; an unknown index deletes nothing and reports nothing.
     */
    public void delete(final PredefinedResponse predefinedResponse) {
        if (predefinedResponse != null) {
            try {
                final String[] where = {String.valueOf(predefinedResponse.getIndex())};
                _db.delete(PREDEFINED_RESPONSES_TABLE, PREDEFINED_RESPONSES_INDEX + "=?", where);
            } catch (Exception e) {
                AppLog.e(TAG, "Error deleting from the table", e);
            }
        }
    }

    /**
     * Highest index first, so the most recently added response comes first. A row that fails to
     * decrypt is still returned, with empty text.
     */
    public List<PredefinedResponse> getAll() {
        final List<PredefinedResponse> ret = new ArrayList<PredefinedResponse>();
        String[] columns = null; // All
        String[] selArgs = null;
        String q = null;
        String sortBy = PREDEFINED_RESPONSES_INDEX + " DESC";
        Cursor cursor = null;
        try {
            cursor = _db.query(PREDEFINED_RESPONSES_TABLE, columns, q, selArgs, null, null, sortBy);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    final PredefinedResponse response = new PredefinedResponse();
                    response.setIndex(cursor.getInt(cursor.getColumnIndex(PREDEFINED_RESPONSES_INDEX)));
                    boolean isCrypto = cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1;
                    if (isCrypto) {
                        String textMsg = "";
                        try {
                            textMsg = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(PREDEFINED_RESPONSES_TEXT)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        response.setText(textMsg);
                    } else {
                        response.setText(cursor.getString(cursor.getColumnIndex(PREDEFINED_RESPONSES_TEXT)));
                    }
                    ret.add(response);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting all info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Only the text changes; the crypto flag keeps its current value. For an unknown index,
     * getCryptoStatus returns false and the update touches no rows.
     */
    public void update(final PredefinedResponse response) {
        if (response != null) {
            try {
                final String where = PREDEFINED_RESPONSES_INDEX + "=" + response.getIndex();

                final ContentValues contentValues = new ContentValues();
                // Encrypts only when the row is already flagged, so unflagged rows are never left
                // holding ciphertext they would later read as plain text.
                if (getCryptoStatus(response.getIndex())) {
                    contentValues.put(PREDEFINED_RESPONSES_TEXT, CryptoUtils.encryptMsg(response.getText()));
                } else {
                    contentValues.put(PREDEFINED_RESPONSES_TEXT, response.getText());
                }
                _db.update(PREDEFINED_RESPONSES_TABLE, contentValues, where, null);
            } catch (Exception e) {
                AppLog.e(TAG, "Error updating info in the table", e);
            }
        }
    }


    /**
     * Returns false when the row is missing, the query fails or the flag is 0, and errors are
     * logged through Log.d instead of AppLog.
     */
    private boolean getCryptoStatus(int id) {
        final String[] columns = {CRYPTO};
        final String q = PREDEFINED_RESPONSES_INDEX + "=" + id;
        _db.beginTransaction();
        Cursor cursor = null;
        boolean crypto = false;
        try {
            cursor = _db.query(PREDEFINED_RESPONSES_TABLE, columns, q, null, null, null, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                crypto = cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1;
            }
            _db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error getting crypto status", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return crypto;
    }


}
