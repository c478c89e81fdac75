/*
 * Stores message status records, each a message id paired with a status type string, in one SQLite
 * table and reads them back. createTable builds the table on a database the caller passes in,
 * while an instance runs its reads and writes on the open database given to its constructor. save
 * adds one record, saveAll adds a list in a single transaction, delete removes matching records,
 * getAll returns all stored records and reset empties the table. Errors from these reads and
 * writes are caught and logged, so callers get an empty list, false or no change instead of an
 * exception.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalvenex.model.MessageStatus;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class OfflineMessageStatusDao {
    private static final String TAG = "OfflineMessageStatusDao";
    private SQLiteDatabase _db;

    protected static final String OFFLINE_MESSAGE_STATUS_TABLE = "offline_statuses";
    protected static final String OFFLINE_MESSAGE_STATUS_COLUMN_INDEX = "offline_index";
    protected static final String OFFLINE_MESSAGE_STATUS_COLUMN_MESSAGE_ID = "offline_message_id";
    protected static final String OFFLINE_MESSAGE_STATUS_COLUMN_TYPE = "offline_status";
    /**
     * Only the auto-increment index is declared unique, so nothing stops two rows from having the
     * same message id and type.
     */
    protected static final String OFFLINE_STATUSES_TABLE_CREATE =
            "create table " + OFFLINE_MESSAGE_STATUS_TABLE + " (" + OFFLINE_MESSAGE_STATUS_COLUMN_INDEX + " integer primary key AUTOINCREMENT, "
                    + OFFLINE_MESSAGE_STATUS_COLUMN_MESSAGE_ID + " varchar(150), "
                    + OFFLINE_MESSAGE_STATUS_COLUMN_TYPE + " varchar(20)"
                    + ")";


    public OfflineMessageStatusDao(SQLiteDatabase db) {
        this._db = db;
    }

    /**
     * If the create statement fails, for example because the table already exists, the error is
     * logged and not rethrown.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            db.execSQL(OFFLINE_STATUSES_TABLE_CREATE);
            AppLog.d(TAG, "table created");
        } catch (Exception e) {
            AppLog.e(TAG, "Error creating the table", e);
        }
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Removes every row; with AUTOINCREMENT, SQLite keeps its counter, so new rows continue
     * numbering after the deleted ones.
     */
    public void reset() {
        try {
            _db.delete(OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_TABLE, null, null);
        } catch (Exception e) {
            AppLog.e(TAG, "Error deleting from the table", e);
        }
    }

    /**
     * A null status is ignored. The index is never supplied and is the only unique column, so
     * replace finds no conflict and adds a new row; saving the same id and type twice leaves two
     * rows. Failures are logged without the exception.
     */
    public void save(MessageStatus offlineMessagStatus) {
        try {
            if (offlineMessagStatus != null) {
                ContentValues values = new ContentValues();
                values.put(OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_COLUMN_MESSAGE_ID, offlineMessagStatus.getMessageId());
                values.put(OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_COLUMN_TYPE, offlineMessagStatus.getType());
                _db.replace(OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_TABLE, null, values);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error saving in the table");
        }
    }

    /**
     * A null or empty list does nothing. All inserts share one transaction, so one failing
     * element, such as a null element or a null id or type that bindString rejects, is caught
     * before setTransactionSuccessful, and endTransaction rolls back the whole batch.
     */
    public void saveAll(List<MessageStatus> messageStatuses) {
        if (!GeneralUtils.isNullOrEmpty(messageStatuses)) {
            SQLiteStatement stmt = null;
            _db.beginTransaction();
            try {
                stmt = _db.compileStatement("INSERT OR REPLACE INTO " + OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_TABLE + "("
                        + OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_COLUMN_MESSAGE_ID + ","
                        + OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_COLUMN_TYPE
                        + ") VALUES (?,?);"
                );
                for (MessageStatus messageStatus : messageStatuses) {
                    stmt.clearBindings();
                    stmt.bindString(1, messageStatus.getMessageId());
                    stmt.bindString(2, messageStatus.getType());
                    stmt.execute();
                }
                _db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.e(TAG, "Error saving in the table", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                _db.endTransaction();
            }
        }
    }

    /**
     * Deletes all rows whose id and type both equal the given status's. Returns true if at least
     * one row went. A null status, no match or a caught error returns false, and because
     * duplicates are allowed one call can remove several rows.
     */
    public boolean delete(MessageStatus offlineMessagStatus) {
        int affectedRows = 0;
        try {
            if (offlineMessagStatus != null) {
                String whereClause = OFFLINE_MESSAGE_STATUS_COLUMN_MESSAGE_ID + "=? AND " + OFFLINE_MESSAGE_STATUS_COLUMN_TYPE + "=?";
                String[] whereArgs = {offlineMessagStatus.getMessageId(), offlineMessagStatus.getType()};
                affectedRows =
                        _db.delete(OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_TABLE,
                                whereClause,
                                whereArgs);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error deleting from the table", e);
        }

        return affectedRows > 0;
    }

    /**
     * Never returns null. An empty table or an early error gives an empty list, and an error part
     * way keeps the rows already read. No order is requested, so row order is not defined.
     */
    public List<MessageStatus> getAll() {
        List<MessageStatus> messageStatuses = new ArrayList<>();
        Cursor cursor = null;
        try {
            String table = OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_TABLE;
            String groupBy = null;
            String having = null;
            String orderBy = null;
            cursor =
                    _db.query(table, null, null, null, groupBy, having, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        MessageStatus messageStatus = new MessageStatus();
                        messageStatus.setMessageId(
                                cursor.getString(cursor.getColumnIndex(OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_COLUMN_MESSAGE_ID))
                        );
                        messageStatus.setType(
                                cursor.getString(cursor.getColumnIndex(OfflineMessageStatusDao.OFFLINE_MESSAGE_STATUS_COLUMN_TYPE))
                        );
                        messageStatuses.add(messageStatus);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageStatuses;
    }
}
