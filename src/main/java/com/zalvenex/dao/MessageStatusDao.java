/*
 * Keeps status records of messages in message_status: each row ties a unique status id to a
 * message id and an opid, with a type and a timestamp. save and saveAll encrypt only the type and
 * set the crypto flag to 1. The other columns are stored as given, and the get queries filter on
 * message id and opid and sort on timestamp in SQL. getMessageStatus decrypts the type only for
 * flagged rows, so older rows read back as stored. upgradeTable rolls back and rethrows on
 * failure, while reset, save, saveAll, both get methods and deleteByMessage log failures and
 * return an empty list, false or nothing.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.utils.CryptoUtils;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusDao {

    protected static final String MESSAGE_STATUS_TABLE = "message_status";
    protected static final String MESSAGE_STATUS_COLUMN_INDEX = "message_status_index";
    /**
     * Unique, so save and saveAll replace the earlier row that carries the same status id.
     */
    protected static final String MESSAGE_STATUS_COLUMN_ID = "message_status_id";
    protected static final String MESSAGE_STATUS_COLUMN_MESSAGE_ID = "message_status_message_id";
    protected static final String MESSAGE_STATUS_COLUMN_OPID = "message_status_opid";
    protected static final String MESSAGE_STATUS_COLUMN_TYPE = "message_status_type";
    /**
     * Sort key for both get methods, holding the value of getCreatedOn; results come back newest
     * first.
     */
    protected static final String MESSAGE_STATUS_COLUMN_TIMESTAMP = "message_status_timestamp";
    private static final String TAG = "MessagesStatusDao";
    protected static final String CRYPTO = "message_status_crypto";

    private static final String MESSAGE_STATUS_TABLE_CREATE =
        "create table " + MESSAGE_STATUS_TABLE + " (" +
            MESSAGE_STATUS_COLUMN_INDEX + " integer primary key AUTOINCREMENT, " +
            MESSAGE_STATUS_COLUMN_ID + " varchar(150) unique, " +
            MESSAGE_STATUS_COLUMN_MESSAGE_ID + " varchar(150), " +
            MESSAGE_STATUS_COLUMN_OPID + " varchar(50), " +
            MESSAGE_STATUS_COLUMN_TYPE + " varchar(20), " +
            MESSAGE_STATUS_COLUMN_TIMESTAMP + " integer, " +
            CRYPTO + " bool default 0);";

    /**
     * IF EXISTS lets an upgrade go on when out_message_status is absent.
     */
    private static final String DROP_OLD_MESSAGE_STATUS_TABLE = "DROP TABLE IF EXISTS out_message_status";

    private SQLiteDatabase _db;

    public MessageStatusDao(SQLiteDatabase _db) {
        this._db = _db;
    }

    /**
     * Unlike upgradeTable, this swallows its own failure, so an error during setup is only logged.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            db.execSQL(MESSAGE_STATUS_TABLE_CREATE);
            AppLog.d(TAG, "table created");
        } catch (Exception e) {
            AppLog.e(TAG, "Error creating the table", e);
        }
    }

    /**
     * Every step runs in one transaction, so an SQLException undoes all steps of this upgrade, not
     * just the failing one, and is rethrown.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Version 5 replaces out_message_status with this table; rows of the old table are
            // dropped, not copied.
            if (oldVersion <= 4 && newVersion >= 5) {
                db.execSQL(DROP_OLD_MESSAGE_STATUS_TABLE);
                db.execSQL(MESSAGE_STATUS_TABLE_CREATE);
            }

            // Existing rows get 0 and are read back as plain text. A table made by the step above
            // already has the column.
            if (oldVersion >= 5 && oldVersion <= 10 && newVersion >= 11) {
                db.execSQL("ALTER TABLE " + MESSAGE_STATUS_TABLE + " ADD COLUMN "
                    + CRYPTO
                    + " BOOL DEFAULT 0");
            }

            AppLog.d(TAG, "Table upgrade completed from old: " + oldVersion + " to: " + newVersion);
            // Reached only when every step succeeded; without it endTransaction discards the drop,
            // the create and the alter.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error upgrading the table", e);
            // The finally block still runs before the exception leaves, so the rollback has
            // happened by the time the caller sees it.
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the statuses of every message; the table itself stays.
     */
    public void reset() {
        try {
            _db.delete(MESSAGE_STATUS_TABLE, null, null);
        } catch (Exception e) {
            AppLog.e(TAG, "Error deleting from the table", e);
        }
    }

    /**
     * A null record is ignored; any failure is logged without the exception and the method returns
     * normally.
     */
    public void save(MessageStatus data) {
        if (data != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MessageStatusDao.MESSAGE_STATUS_COLUMN_ID, data.getId());
                values.put(MessageStatusDao.MESSAGE_STATUS_COLUMN_MESSAGE_ID,
                    data.getMessageId());
                values.put(MessageStatusDao.MESSAGE_STATUS_COLUMN_OPID, data.getOpid());
                values.put(MessageStatusDao.MESSAGE_STATUS_COLUMN_TYPE,
                    CryptoUtils.encryptMsg(data.getType()));
                values.put(CRYPTO, 1);
                values.put(MessageStatusDao.MESSAGE_STATUS_COLUMN_TIMESTAMP, data.getCreatedOn());

                // replace keys on the unique status id: a record already stored under that id is
                // deleted and written again with a new index.
                _db.replace(MessageStatusDao.MESSAGE_STATUS_TABLE, null, values);
            } catch (Exception e) {
                AppLog.e(TAG, "Error saving in the table");
            }
        }
    }

    /**
     * All records are written in one transaction. If any bind or execute throws, for example
     * bindString given a null id, message id or opid, none of the batch is kept.
     */
    public void saveAll(List<MessageStatus> data) {
        if (!GeneralUtils.isNullOrEmpty(data)) {
            SQLiteStatement statement = null;
            _db.beginTransaction();
            try {
                String query =
                    "INSERT OR REPLACE INTO " + MESSAGE_STATUS_TABLE + "(" +
                        MESSAGE_STATUS_COLUMN_ID +
                        "," + MESSAGE_STATUS_COLUMN_MESSAGE_ID +
                        "," + MESSAGE_STATUS_COLUMN_OPID +
                        "," + MESSAGE_STATUS_COLUMN_TYPE +
                        "," + MESSAGE_STATUS_COLUMN_TIMESTAMP +
                        "," + CRYPTO +
                        ") VALUES (?,?,?,?,?,?);";

                statement = _db.compileStatement(query);
                for (MessageStatus messageStatus : data) {
                    // Clears the previous record's values so that each execute uses only this
                    // record's bindings.
                    statement.clearBindings();
                    statement.bindString(1, messageStatus.getId());
                    statement.bindString(2, messageStatus.getMessageId());
                    statement.bindString(3, messageStatus.getOpid());
                    statement.bindString(4, CryptoUtils.encryptMsg(messageStatus.getType()));
                    // The timestamp is bound as a long and the flag as 1, matching the column
                    // order in the INSERT.
                    statement.bindLong(5, messageStatus.getCreatedOn());
                    statement.bindLong(6, 1);
                    statement.execute();
                }
                _db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.e(TAG, "Error saving in the table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                _db.endTransaction();
            }
        }
    }

    /**
     * Returns the statuses of one message for one opid, newest first. When either argument fails
     * the isNullOrEmpty check, it returns an empty list without querying.
     */
    public List<MessageStatus> get(String opid, String messageId) {
        List<MessageStatus> result = new ArrayList<MessageStatus>();
        Cursor cursor = null;

        if (GeneralUtils.isNullOrEmpty(messageId) || GeneralUtils.isNullOrEmpty(opid)) {
            return result;
        }

        // Listed as messageId then opid to match the placeholders in selection, which is the
        // reverse of the parameter order.
        String[] selectionArgs = { messageId, opid };
        String selection = MESSAGE_STATUS_COLUMN_MESSAGE_ID + "=? AND " +
            MESSAGE_STATUS_COLUMN_OPID + "=?";
        String order = MESSAGE_STATUS_COLUMN_TIMESTAMP + " DESC";

        try {
            cursor =
                _db.query(MESSAGE_STATUS_TABLE, null, selection, selectionArgs, null, null,
                    order);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(getMessageStatus(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same query as the two-argument get but over every opid, still newest first.
     */
    public List<MessageStatus> get(String messageId) {
        List<MessageStatus> result = new ArrayList<MessageStatus>();
        Cursor cursor = null;

        if (GeneralUtils.isNullOrEmpty(messageId)) {
            return result;
        }

        String[] selectionArgs = { messageId };
        String selection = MESSAGE_STATUS_COLUMN_MESSAGE_ID + "=?";
        String order = MESSAGE_STATUS_COLUMN_TIMESTAMP + " DESC";

        try {
            cursor =
                _db.query(MESSAGE_STATUS_TABLE, null, selection, selectionArgs, null, null,
                    order);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(getMessageStatus(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds one MessageStatus from the cursor's current row; the caller positions and closes the
     * cursor.
     */
    private MessageStatus getMessageStatus(Cursor cursor) {
        MessageStatus result = new MessageStatus();
        result.setId(cursor.getString(cursor.getColumnIndex(
            MessageStatusDao.MESSAGE_STATUS_COLUMN_ID)));
        result.setMessageId(cursor.getString(cursor.getColumnIndex(
            MessageStatusDao.MESSAGE_STATUS_COLUMN_MESSAGE_ID)));
        result.setOpid(cursor.getString(cursor.getColumnIndex(
            MessageStatusDao.MESSAGE_STATUS_COLUMN_OPID)));
        // Example: a row that existed before the flag column has 0 and its type is returned as
        // stored, while a row from save has 1 and is decrypted, giving "" if decryption throws.
        boolean crypto = (cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1);
        if (crypto) {
            String type = "";
            try {
                type = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(
                    MessageStatusDao.MESSAGE_STATUS_COLUMN_TYPE)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.setType(type);
        } else {
            result.setType(cursor.getString(cursor.getColumnIndex(
                MessageStatusDao.MESSAGE_STATUS_COLUMN_TYPE)));
        }

        result.setCreatedOn(cursor.getLong(cursor.getColumnIndex(
            MESSAGE_STATUS_COLUMN_TIMESTAMP)));
        return result;
    }

    /**
     * Deletes every status whose message id equals the message's id. Returns true only if at least
     * one row was removed, and false for a null message, no match or a failed delete.
     */
    public boolean deleteByMessage(OnPageMessage onPageMessage) {
        boolean result = false;
        if (onPageMessage != null) {
            String where = MESSAGE_STATUS_COLUMN_MESSAGE_ID + "=?";
            String[] whereArgs = { onPageMessage.getId() };

            try {
                if (_db.delete(MESSAGE_STATUS_TABLE, where, whereArgs) > 0) {
                    result = true;
                }
            } catch (Exception e) {
                AppLog.e(TAG, "Error deleting from the table", e);
            }
        }
        return result;
    }
}
