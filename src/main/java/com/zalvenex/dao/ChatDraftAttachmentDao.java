/*
 * Stores the attachments of chat drafts in the chat_draft_attachment table of the SQLiteDatabase
 * given to the constructor, grouped by a message id. The static createTable and upgradeTable build
 * and migrate the schema, while instances read and write rows. Writes encrypt name, type and path
 * with CryptoUtils and set the crypto flag to 1. getAttachment checks that flag on each row, so
 * rows written before the flag column existed are read back as stored. save, getByMessageId,
 * reset, deleteById and saveAll catch and log their own exceptions, so callers get an empty list,
 * false or no effect instead of an error.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalvenex.model.Attachment;
import com.zalvenex.ui.activity.utils.CryptoUtils;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatDraftAttachmentDao {

    protected static final String CHAT_DRAFT_ATTACHMENT_TABLE = "chat_draft_attachment";
    protected static final String CHAT_DRAFT_ATTACHMENT_COLUMN_INDEX = "attachment_index";
    /**
     * Holds the id stored by save and matched by getByMessageId and deleteById; it has no unique
     * constraint, so one id can own many rows.
     */
    protected static final String CHAT_DRAFT_ATTACHMENT_COLUMN_CHAT_ID = "attachment_message_id";
    protected static final String CHAT_DRAFT_ATTACHMENT_COLUMN_NAME = "attachment_name";
    protected static final String CHAT_DRAFT_ATTACHMENT_COLUMN_TYPE = "attachment_type";
    protected static final String CHAT_DRAFT_ATTACHMENT_COLUMN_PATH = "attachment_path";
    protected static final String ATTACHMENT_COLUMN_CREATED_ON = "attachment_created_on";
    private static final String TAG = ChatDraftAttachmentDao.class.getSimpleName();
    /**
     * Flag column: 1 marks a row whose name, type and path were written encrypted, and rows that
     * existed before the column was added get the default 0.
     */
    protected static final String CRYPTO = "draft_attachment_crypto";
    /**
     * The autoincrement index is the only key and no other column is unique, so the replace in
     * save and the INSERT OR REPLACE in saveAll never meet a conflict and add a new row instead of
     * overwriting one.
     */
    private static final String CHAT_DRAFT_ATTACHMENT_TABLE_CREATE =
        "create table " + CHAT_DRAFT_ATTACHMENT_TABLE + " (" +
            CHAT_DRAFT_ATTACHMENT_COLUMN_INDEX + " integer primary key " +
            "AUTOINCREMENT, " +
            CHAT_DRAFT_ATTACHMENT_COLUMN_CHAT_ID + " varchar(450), " +
            CHAT_DRAFT_ATTACHMENT_COLUMN_NAME + " varchar(150), " +
            CHAT_DRAFT_ATTACHMENT_COLUMN_TYPE + " varchar(50), " +
            CHAT_DRAFT_ATTACHMENT_COLUMN_PATH + " varchar(150), " +
            CRYPTO + " bool default 0);";
    /**
     * Set once by the constructor and used by every instance method; this class neither opens nor
     * closes it.
     */
    private SQLiteDatabase _db;

    public ChatDraftAttachmentDao(SQLiteDatabase _db) {
        this._db = _db;
    }

    /**
     * The create statement has no IF NOT EXISTS, so calling this when the table already exists
     * fails inside and is only logged.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            db.execSQL(CHAT_DRAFT_ATTACHMENT_TABLE_CREATE);
            AppLog.d(TAG, "table created");
        } catch (Exception e) {
            AppLog.e(TAG, "Error creating the table", e);
        }
    }

    /**
     * Each step is tested against its own version range and they run in order, table creation
     * first. There is no transaction, and an SQLException is logged rather than rethrown, which
     * also skips the completion log.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion <= 9 && newVersion >= 10) {
                createTable(db);
            }

            if (oldVersion <= 10 && newVersion >= 11) {
                db.execSQL("ALTER TABLE " + CHAT_DRAFT_ATTACHMENT_TABLE + " ADD COLUMN " + CRYPTO
                    + " BOOL DEFAULT 0");
            }

            AppLog.d(TAG, "Table upgrade completed from old: " + oldVersion + " to: " + newVersion);
        } catch (SQLException e) {
            AppLog.e(TAG, "Error upgrading the table", e);
        }
    }

    /**
     * A null attachment is ignored. The message id is stored as given while the other three fields
     * are encrypted, so the equality selection in getByMessageId and deleteById compares against
     * the plain id.
     */
    public void save(Attachment attachment) {
        if (attachment != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(CHAT_DRAFT_ATTACHMENT_COLUMN_CHAT_ID, attachment.getMessageId());
                values.put(CHAT_DRAFT_ATTACHMENT_COLUMN_NAME,
                    CryptoUtils.encryptMsg(attachment.getName()));
                values.put(CHAT_DRAFT_ATTACHMENT_COLUMN_TYPE,
                    CryptoUtils.encryptMsg(attachment.getType()));
                values.put(CHAT_DRAFT_ATTACHMENT_COLUMN_PATH,
                    CryptoUtils.encryptMsg(attachment.getPath()));
                values.put(CRYPTO, 1);
                _db.replace(CHAT_DRAFT_ATTACHMENT_TABLE, null, values);
            } catch (Exception e) {
                // The exception is not passed to the log and save returns normally, so the caller
                // cannot tell that the row was not stored.
                AppLog.e(TAG, "Error saving in the table");
            }
        }
    }

    /**
     * Returns every row for the id, decoded by getAttachment, in the order the query yields them.
     * The list is empty when nothing matches or the query fails, and holds only the rows read so
     * far if decoding throws partway.
     */
    public List<Attachment> getByMessageId(String id) {
        List<Attachment> result = new ArrayList<Attachment>();
        Cursor cursor = null;

        String[] selectionArgs = { id };
        String selection = CHAT_DRAFT_ATTACHMENT_COLUMN_CHAT_ID + "=?";

        try {
            cursor = _db.query(CHAT_DRAFT_ATTACHMENT_TABLE, null, selection,
                selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(getAttachment(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting info from the table", e);
        } finally {
            // Closing in finally releases the cursor even when getAttachment throws in the middle
            // of the rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Removes the attachments of every draft; the table itself stays.
     */
    public void reset() {
        try {
            _db.delete(CHAT_DRAFT_ATTACHMENT_TABLE, null, null);
        } catch (Exception e) {
            AppLog.e(TAG, "Error deleting from the table", e);
        }
    }

    /**
     * Deletes by the message id column, not the index, so all attachments of that draft go at
     * once. Returns true whenever the delete ran, even if no row matched, and false only for a
     * null id or a failed delete.
     */
    public boolean deleteById(String id) {
        if (id != null) {
            String where = CHAT_DRAFT_ATTACHMENT_COLUMN_CHAT_ID + "=?";
            String[] whereArgs = { id };
            try {
                _db.delete(CHAT_DRAFT_ATTACHMENT_TABLE, where, whereArgs);
                return true;
            } catch (Exception e) {
                AppLog.e(TAG, "Error deleting from the table", e);
            }
        }
        return false;
    }

    /**
     * Writes the whole list in one transaction: either every attachment is stored or none is,
     * because setTransactionSuccessful is reached only after the loop finishes.
     */
    public void saveAll(List<Attachment> attachments) {
        if (!GeneralUtils.isNullOrEmpty(attachments)) {
            SQLiteStatement statement = null;
            // Started before the try so that the endTransaction in finally always has a matching
            // begin.
            _db.beginTransaction();
            try {
                String query =
                    "INSERT OR REPLACE INTO " + CHAT_DRAFT_ATTACHMENT_TABLE + "(" + CHAT_DRAFT_ATTACHMENT_COLUMN_CHAT_ID
                        + ", " + CHAT_DRAFT_ATTACHMENT_COLUMN_NAME
                        + ", " + CHAT_DRAFT_ATTACHMENT_COLUMN_TYPE
                        + ", " + CHAT_DRAFT_ATTACHMENT_COLUMN_PATH
                        + ", " + CRYPTO
                        + ") VALUES (?,?,?,?,?);";
                // Compiled once and reused for each attachment; clearBindings removes the previous
                // attachment's values before the new ones are bound.
                statement = _db.compileStatement(query);
                for (Attachment attachment : attachments) {
                    statement.clearBindings();
                    // bindString rejects null, so a null message id, or a null result from
                    // encryptMsg, throws here and the whole batch is rolled back.
                    statement.bindString(1, attachment.getMessageId());
                    statement.bindString(2, CryptoUtils.encryptMsg(attachment.getName()));
                    statement.bindString(3, CryptoUtils.encryptMsg(attachment.getType()));
                    statement.bindString(4, CryptoUtils.encryptMsg(attachment.getPath()));
                    statement.bindLong(5, 1);
                    statement.execute();
                }
                _db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.e(TAG, "Error saving in the table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                // The statement is closed first; if setTransactionSuccessful was not reached, this
                // call discards every row of the batch.
                _db.endTransaction();
            }
        }
    }

    /**
     * Builds one Attachment from the cursor's current row; the caller positions and closes the
     * cursor.
     */
    private Attachment getAttachment(Cursor cursor) {
        Attachment attachment = new Attachment();
        attachment.setMessageId(cursor.getString(cursor.getColumnIndex(
            CHAT_DRAFT_ATTACHMENT_COLUMN_CHAT_ID)));

        // The flag is checked on each row, so a row with 0 from before the flag column existed is
        // returned without decryption.
        boolean crypto = (cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1);
        if (crypto) {
            String name = "";
            String type = "";
            String path = "";
            // Fields are decrypted in order and each keeps "" until assigned. If type fails to
            // decrypt, name keeps its decrypted value while type and path stay empty, and the
            // attachment is still returned.
            try {
                name = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(
                    CHAT_DRAFT_ATTACHMENT_COLUMN_NAME)));
                type = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(
                    CHAT_DRAFT_ATTACHMENT_COLUMN_TYPE)));
                path = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(
                    CHAT_DRAFT_ATTACHMENT_COLUMN_PATH)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            attachment.setName(name);
            attachment.setType(type);
            attachment.setPath(path);
        } else {
            attachment.setName(cursor.getString(cursor.getColumnIndex(
                CHAT_DRAFT_ATTACHMENT_COLUMN_NAME)));
            attachment.setType(cursor.getString(cursor.getColumnIndex(
                CHAT_DRAFT_ATTACHMENT_COLUMN_TYPE)));
            attachment.setPath(cursor.getString(cursor.getColumnIndex(
                CHAT_DRAFT_ATTACHMENT_COLUMN_PATH)));
        }

        return attachment;
    }
}
