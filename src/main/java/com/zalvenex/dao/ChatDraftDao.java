/*
 * Stores one draft message body per chat in chat_draft_table and links it to draft attachments
 * that DataAccessController loads and deletes by the same chat id. save encrypts the body, marks
 * the row with crypto flag 1, and then hands the attachments to DataAccessController. getMessage
 * decrypts only flagged rows and adds the attachments for the same id. delete removes the draft
 * row and, when asked, its attachments inside a transaction on this class's database. Most
 * failures are logged with Log.d instead of being thrown.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.ChatDraftMessage;
import com.zalvenex.ui.activity.utils.CryptoUtils;

import java.util.HashSet;
import java.util.Set;

public class ChatDraftDao {

    protected static final String CHAT_DRAFT_TABLE = "chat_draft_table";
    protected static final String CHAT_DRAFT_COLUMN_INDEX = "chat_draft_index";
    /**
     * Unique, so each chat has at most one draft row; save overwrites it and getById expects a
     * single match.
     */
    protected static final String CHAT_DRAFT_COLUMN_CHAT_ID = "chat_draft_chat_id";
    protected static final String CHAT_DRAFT_COLUMN_BODY = "chat_draft_body";
    private static final String TAG = ChatDraftDao.class.getSimpleName();
    protected static final String CRYPTO = "chat_draft_crypto";
    protected static final String CHAT_DRAFT_TABLE_CREATE =
        "create table " + CHAT_DRAFT_TABLE + " (" +
            CHAT_DRAFT_COLUMN_INDEX + " integer primary key " +
            "AUTOINCREMENT, " +
            CHAT_DRAFT_COLUMN_CHAT_ID + " varchar(150) unique, " +
            CHAT_DRAFT_COLUMN_BODY + " text, " +
            CRYPTO + " bool default 0);";
    private SQLiteDatabase _db;

    public ChatDraftDao(SQLiteDatabase _db) {
        this._db = _db;
    }

    /**
     * No IF NOT EXISTS, so a second call fails inside and is only logged.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            db.execSQL(CHAT_DRAFT_TABLE_CREATE);
            Log.d(TAG, "table created");
        } catch (Exception e) {
            Log.d(TAG, "Error creating the table", e);
        }
    }

    /**
     * Steps are checked on their own version ranges and run in order; an SQLException is logged,
     * not rethrown, and there is no transaction.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion <= 9 && newVersion >= 10) {
                createTable(db);
            }

            if (oldVersion <= 10 && newVersion >= 11) {
                db.execSQL("ALTER TABLE " + CHAT_DRAFT_TABLE + " ADD COLUMN " + CRYPTO
                    + " BOOL DEFAULT 0");
            }

            Log.d(TAG, "Table upgrade completed from old: " + oldVersion + " to: " + newVersion);
        } catch (SQLException e) {
            Log.d(TAG, "Error upgrading the table", e);
        }
    }

    /**
     * Clears only the draft bodies; attachment rows are not touched here.
     */
    public void reset() {
        try {
            _db.delete(CHAT_DRAFT_TABLE, null, null);
        } catch (Exception e) {
            Log.d(TAG, "Error deleting from the table", e);
        }
    }

    /**
     * Because the chat id is unique, replace deletes any earlier draft of that chat and inserts
     * the new one, which gets a fresh index.
     */
    public void save(ChatDraftMessage draftMessage) {
        if (draftMessage != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(CHAT_DRAFT_COLUMN_CHAT_ID, draftMessage.getChatID());
                values.put(CHAT_DRAFT_COLUMN_BODY,
                    CryptoUtils.encryptMsg(draftMessage.getMessage()));
                values.put(CRYPTO, 1);
                _db.replace(CHAT_DRAFT_TABLE, null, values);
                // Runs only after the body row is written, so if replace throws the attachments
                // are not passed on; save opens no transaction around the two writes.
                DataAccessController.getInstance()
                    .saveAllChatDraftAttachment(draftMessage.getAttachments());
            } catch (Exception e) {
                Log.d(TAG, "Error saving in the table");
            }
        }
    }

    /**
     * Returns false for a null or empty id, when no draft row matched (attachments are then left
     * alone), when the attachment step reports failure, or on an exception.
     */
    public boolean delete(String draftId, boolean isDeleteAttachment) {
        if (TextUtils.isEmpty(draftId)) {
            return false;
        }
        boolean result = false;
        boolean success = true;
        String where = CHAT_DRAFT_COLUMN_CHAT_ID + "=?";
        String[] whereArgs = { draftId };
        _db.beginTransaction();
        try {
            // Example: the draft row exists, isDeleteAttachment is true, and deleteDraftAttachment
            // returns false. The transaction is never marked successful, so endTransaction
            // restores the draft row and the method returns false.
            if (_db.delete(CHAT_DRAFT_TABLE, where, whereArgs) > 0) {
                if (isDeleteAttachment) {
                    success =
                        DataAccessController.getInstance().deleteDraftAttachment(draftId);
                }
                result = success;
                if (success) {
                    _db.setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error deleting from the table", e);
        } finally {
            _db.endTransaction();
        }

        return result;
    }

    /**
     * Returns null when the id matches no row, when the query fails, or for a null id, which the
     * query cannot bind. The transaction stays open while getMessage loads the attachments through
     * DataAccessController.
     */
    public ChatDraftMessage getById(String draftId) {
        ChatDraftMessage chatDraftMessage = null;
        Cursor cursor = null;

        String[] selectionArgs = { draftId };
        String selection = CHAT_DRAFT_COLUMN_CHAT_ID + "=?";
        _db.beginTransaction();
        try {
            cursor = _db.query(CHAT_DRAFT_TABLE, null, selection,
                selectionArgs, null, null, null);
            // The count check accepts only a single row; the unique chat id column keeps the
            // result to one row or none.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                chatDraftMessage = getMessage(cursor);
            }
            _db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error getting info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }
        return chatDraftMessage;
    }

    /**
     * Reads only the chat id column; the set is empty when the table is empty or the query fails.
     */
    public Set<String> getAllDraftIDs() {
        Set<String> draftIDs = new HashSet<String>();
        Cursor cursor = null;

        String[] columns = new String[] { CHAT_DRAFT_COLUMN_CHAT_ID };
        _db.beginTransaction();
        try {
            cursor = _db.query(CHAT_DRAFT_TABLE, columns, null,
                null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    draftIDs.add(cursor.getString(cursor.getColumnIndex(
                        CHAT_DRAFT_COLUMN_CHAT_ID)));
                } while (cursor.moveToNext());
            }
            _db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error getting draft id", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }
        return draftIDs;
    }

    /**
     * If decryption throws, the body becomes "" and the draft is still returned with its
     * attachments.
     */
    private ChatDraftMessage getMessage(Cursor cursor) {
        ChatDraftMessage chatDraftMessage = new ChatDraftMessage();
        chatDraftMessage.setChatID(cursor.getString(cursor.getColumnIndex(
            CHAT_DRAFT_COLUMN_CHAT_ID)));

        boolean crypto = (cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1);
        if (crypto) {
            String message = "";
            try {
                message = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(
                    CHAT_DRAFT_COLUMN_BODY)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatDraftMessage.setMessage(message);
        } else {
            chatDraftMessage.setMessage(cursor.getString(cursor.getColumnIndex(
                CHAT_DRAFT_COLUMN_BODY)));
        }

        // Attachments come from a separate lookup by the chat id just read, not from this cursor.
        chatDraftMessage.setAttachments(DataAccessController.getInstance()
            .getAllChatDraftAttachments(chatDraftMessage.getChatID()));
        return chatDraftMessage;
    }
}
