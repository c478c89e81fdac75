/*
 * Reads the stored reply history of one message from an open SQLite database and turns each row
 * into a reply message object. getOldReplies filters the table by the given message id and sorts
 * by the index column. It builds one object per row, with type "REPLY", the given id as parent,
 * and the row's text and time stamp.
 */
package com.zalvenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvenex.model.OnPageMessage;

import java.util.ArrayList;
import java.util.List;

public class OldRepliesDao {
    private static final String TAG = "OldRepliesDao";
    private SQLiteDatabase _db;

    private final String REPLY_HISTORY_TABLE = "reply_history";
    private final String REPLY_HISTORY_INDEX = "reply_history_index";
    private final String REPLY_HISTORY_ID = "reply_history_id";
    private final String REPLY_HISTORY_TEXT = "reply_history_text";
    private final String REPLY_HISTORY_TIME_STAMP = "reply_history_time_stamp";

    public OldRepliesDao(SQLiteDatabase db) {
        this._db = db;
    }

    /**
     * Returns an empty list when no row matches. A null messageId makes argument binding fail, and
     * the catch below turns that into an empty list.
     */
    public List<OnPageMessage> getOldReplies(String messageId) {
        List<OnPageMessage> replies = new ArrayList<>();
        Cursor cursor = null;

        String where = REPLY_HISTORY_ID + "=?";
        String[] whereArgs = {messageId};
        String groupBy = null;
        String having = null;
        // Highest index first, so rows with larger index values come at the head of the list.
        String orderBy = REPLY_HISTORY_INDEX + " DESC";
        try {
            cursor =
                    _db.query(REPLY_HISTORY_TABLE, null, where, whereArgs, groupBy, having, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        OnPageMessage reply = new OnPageMessage();
                        reply.setMessageType("REPLY");
                        reply.setParentMessageId(messageId);
                        reply.setBody(cursor.getString(cursor.getColumnIndex(REPLY_HISTORY_TEXT)));
                        reply.setCreatedOn(cursor.getLong((cursor.getColumnIndex(REPLY_HISTORY_TIME_STAMP))));
                        replies.add(reply);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // errors are ignored; the replies read so far are returned
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return replies;
    }

}
