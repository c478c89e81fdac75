/*
 * Keeps sent messages in an SQLite table and rebuilds them as OnPageMessage objects. On write,
 * save encrypts the subject, body and answer list with CryptoUtils and sets the crypto flag. Each
 * read then goes through getMessage, which decrypts only flagged rows, splits the ";"-joined lists
 * and adds statuses, attachments and contact names through DataAccessController. The static
 * createTable and upgradeTable methods manage the schema. Instance methods work on the database
 * passed to the constructor, and getSubjects folds rows into conversations.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.OnPageSubject;
import com.zalvenex.ui.activity.utils.CryptoUtils;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutMessagesDao {

    private static final String TAG = "OutMessagesDao";

    /**
     * Joins list fields into one column and splits them again in getMessage, so an answer or
     * recipient containing ";" comes back as extra items.
     */
    private static final String SEPARATOR = ";";

    protected static final String OUT_MESSAGES_TABLE = "out_messages";

    protected static final String OUT_MESSAGES_COLUMN_INDEX = "out_messages_index";

    protected static final String OUT_MESSAGES_COLUMN_ID = "out_messages_id";

    protected static final String OUT_MESSAGES_COLUMN_SUBJECT = "out_messages_subject";

    protected static final String OUT_MESSAGES_COLUMN_BODY = "out_messages_body";

    protected static final String OUT_MESSAGES_COLUMN_ANSWERS = "out_messages_answers";

    /**
     * A value of 1 marks rows whose subject, body and answers are encrypted; rows that existed
     * before the version 11 upgrade keep the default 0 and are read as plain text.
     */
    protected static final String CRYPTO = "out_messages_crypto";

    /**
     * Recipients joined by SEPARATOR, stored unencrypted.
     */
    protected static final String OUT_MESSAGES_COLUMN_OPIDS = "out_messages_opids";

    /**
     * For replies this holds the id of the message being answered; getReplies and getSubjects
     * match on it.
     */
    protected static final String OUT_MESSAGES_COLUMN_PARENT_MESSAGE_ID = "out_messages_parent_message_id";
    protected static final String OUT_MESSAGES_COLUMN_TYPE = "out_messages_type";

    protected static final String OUT_MESSAGES_COLUMN_TIME_STAMP = "out_messages_time_stamp";

    /**
     * A fresh table gets every column in one statement, including those upgradeTable adds to older
     * tables. The unique id lets replace in save overwrite an earlier row with the same id.
     */
    private static final String OUT_MESSAGES_TABLE_CREATE =
            "create table "
                    + OUT_MESSAGES_TABLE + " (" + OUT_MESSAGES_COLUMN_INDEX + " integer primary key AUTOINCREMENT, "
                    + OUT_MESSAGES_COLUMN_ID + " varchar(150) unique, "
                    + OUT_MESSAGES_COLUMN_SUBJECT + " text,  "
                    + OUT_MESSAGES_COLUMN_BODY + " text,  "
                    + OUT_MESSAGES_COLUMN_ANSWERS + " varchar(450), "
                    + OUT_MESSAGES_COLUMN_OPIDS + " varchar(450), "
                    + OUT_MESSAGES_COLUMN_TYPE + " varchar(20), "
                    + OUT_MESSAGES_COLUMN_PARENT_MESSAGE_ID + " varchar(150), "
                    + OUT_MESSAGES_COLUMN_TIME_STAMP + " integer, "
                    + CRYPTO + " bool default 0"
                    + ");";

    private SQLiteDatabase _db;

    public OutMessagesDao(final SQLiteDatabase database) {
        _db = database;
    }

    /**
     * Failures are only logged, so a table that was not created shows up later as logged query
     * errors and empty or null results.
     */
    public static void createTable(SQLiteDatabase database) {
        try {
            database.execSQL(OUT_MESSAGES_TABLE_CREATE);
            AppLog.d(TAG, "table created");

        } catch (Exception e) {
            AppLog.e(TAG, "Error creating the table", e);
        }
    }

    public static void upgradeTable(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // All steps share one transaction. A failing statement rolls back every step of this
        // upgrade, and the SQLException is logged and rethrown, so the table keeps its old shape
        // and the database is not opened as if upgraded.
        database.beginTransaction();

        try {
            // Steps are cumulative: from version 3 to 11 both blocks run, while from 5 to 11 only
            // the crypto column is added.
            if (oldVersion <= 4 && newVersion >= 5) {
                // Existing rows get type 'PAGE', so getSubjects groups each of them under its own
                // id.
                database.execSQL("ALTER TABLE " + OUT_MESSAGES_TABLE + " ADD COLUMN " + OUT_MESSAGES_COLUMN_TYPE + " VARCHAR(20) DEFAULT 'PAGE'");
                database.execSQL("ALTER TABLE " + OUT_MESSAGES_TABLE + " ADD COLUMN " + OUT_MESSAGES_COLUMN_PARENT_MESSAGE_ID + " VARCHAR(150) DEFAULT ''");
                // Gives upgraded tables the same uniqueness on id that the create statement
                // declares, which replace in save depends on.
                database.execSQL("create unique index unique_out_messages_id on " + OUT_MESSAGES_TABLE + "(" + OUT_MESSAGES_COLUMN_ID + ")");
            }
            if (oldVersion <= 10 && newVersion >= 11) {
                // Existing rows get 0 here, so getMessage keeps reading them unencrypted.
                database.execSQL("ALTER TABLE " + OUT_MESSAGES_TABLE + " ADD COLUMN " + CRYPTO + " BOOL DEFAULT 0");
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
     * Deletes every row but keeps the table; errors are logged and swallowed.
     */
    public void reset() {
        try {
            _db.delete(OUT_MESSAGES_TABLE, null, null);
        } catch (Exception e) {
            AppLog.e(TAG, "Error deleting from the table", e);
        }
    }

    /**
     * Does nothing for a null message. Any exception, including one from saving attachments, is
     * logged without its stack trace and not reported to the caller.
     */
    public void save(final OnPageMessage message) {
        if (message != null) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put(OUT_MESSAGES_COLUMN_ID, message.getId());
                contentValues.put(OUT_MESSAGES_COLUMN_SUBJECT, CryptoUtils.encryptMsg(message.getSubject()));
                contentValues.put(OUT_MESSAGES_COLUMN_BODY,
                        CryptoUtils.encryptMsg(message.getBody()));
                contentValues.put(OUT_MESSAGES_COLUMN_ANSWERS,
                        CryptoUtils.encryptMsg(StringUtils.toString(message.getPossibleAnswers(), SEPARATOR)));
                // Stored as integer 1, which is the value getMessage compares against when
                // deciding to decrypt.
                contentValues.put(CRYPTO, true);
                contentValues.put(OUT_MESSAGES_COLUMN_TIME_STAMP, message.getCreatedOn());
                contentValues.put(OUT_MESSAGES_COLUMN_TYPE, message.getMessageType());
                contentValues.put(OUT_MESSAGES_COLUMN_OPIDS, StringUtils.toString(message.getRecipients(), SEPARATOR));
                contentValues.put(OUT_MESSAGES_COLUMN_PARENT_MESSAGE_ID, message.getParentMessageId());
                // Replace deletes any row with the same id and inserts a new one, so a re-saved
                // message gets a new index rather than a second row.
                _db.replace(OUT_MESSAGES_TABLE, null, contentValues);
                // Linking attachments and messages
                List<Attachment> attachments = message.getAttachments();
                // Runs only after the message row is written; if it throws, the message row stays
                // saved.
                DataAccessController.getInstance().saveAllAttachment(attachments);
            } catch (Exception e) {
                AppLog.e(TAG, "Error saving in the table");
            }
        }

    }

    /**
     * Returns null when no row matches or the query fails; because ids are unique, at most one row
     * can match.
     */
    public OnPageMessage getById(final String id) {
        OnPageMessage out = null;

        String[] columns = null;
        String q = OUT_MESSAGES_COLUMN_ID + "=?";
        String[] selArgs = {id};
        String sortBy = null;
        // The read runs inside a transaction. It is marked successful only if nothing threw, and
        // the finally block ends it in every case.
        _db.beginTransaction();
        Cursor cursor = null;

        try {
            cursor = _db.query(OUT_MESSAGES_TABLE, columns, q, selArgs, null, null, sortBy);

            if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                out = getMessage(cursor);
            }
            _db.setTransactionSuccessful();

        } catch (Exception e) {
            AppLog.e(TAG, "Error getting info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return out;
    }


    /**
     * Newest first by time stamp. An empty table gives an empty list, and if getMessage throws
     * partway through, the rows already built are still returned.
     */
    public List<OnPageMessage> getAll() {
        final List<OnPageMessage> ret = new ArrayList<OnPageMessage>();
        String[] columns = null; // All
        String[] selArgs = null;
        String q = null;
        String sortBy = OUT_MESSAGES_COLUMN_TIME_STAMP + " DESC";
        _db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = _db.query(OUT_MESSAGES_TABLE, columns, q, selArgs, null, null, sortBy);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    OnPageMessage message = getMessage(cursor);
                    ret.add(message);
                } while (cursor.moveToNext());

            }
            _db.setTransactionSuccessful();

        } catch (Exception e) {
            AppLog.e(TAG, "Error getting all info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return ret;
    }

    /**
     * Returns true only when exactly one row was removed; a null message, an unknown id or an
     * error gives false.
     */
    public boolean delete(final OnPageMessage message) {
        boolean ret = false;

        if (message != null) {
            final String[] where = {message.getId()};

            try {
                final int afectedRows = _db.delete(OUT_MESSAGES_TABLE, OUT_MESSAGES_COLUMN_ID + "=?",
                        where);
                ret = (afectedRows == 1);
            } catch (Exception e) {
                AppLog.e(TAG, "Error deleting from the table", e);
            }

        }

        return ret;
    }

    /**
     * Returns replies (type REPLY or REPLYALL) to the given parent, oldest first. A null or empty
     * id gives an empty list without querying, and unlike the other reads this query opens no
     * transaction.
     */
    public List<OnPageMessage> getReplies(final String id) {
        List<OnPageMessage> messages = new ArrayList<OnPageMessage>();
        if (!GeneralUtils.isNullOrEmpty(id)) {
            String[] columns = null; // All
            String[] selArgs = new String[3];
            selArgs[0] = id;
            selArgs[1] = "REPLY";
            selArgs[2] = "REPLYALL";

            String q = OUT_MESSAGES_COLUMN_PARENT_MESSAGE_ID + "=? AND " + OUT_MESSAGES_COLUMN_TYPE + " IN(?,?)";
            String sortBy = OUT_MESSAGES_COLUMN_TIME_STAMP + " ASC";
            Cursor cursor = null;
            try {
                cursor = _db.query(OUT_MESSAGES_TABLE, columns, q, selArgs, null, null, sortBy);

                if (cursor != null && cursor.moveToFirst()) {

                    do {
                        OnPageMessage message = getMessage(cursor);
                        messages.add(message);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                AppLog.e(TAG, "Error getting all info from the table", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return messages;
    }

    /**
     * Compares the whole joined recipient string for equality. A message sent to "a;b" is not
     * found for "a", only for "a;b".
     */
    public List<OnPageMessage> getMessagesOpid(final String id) {
        List<OnPageMessage> messages = new ArrayList<OnPageMessage>();
        String[] columns = null; // All
        String[] selArgs = null;
        selArgs = new String[1];
        selArgs[0] = id;
        String q = OUT_MESSAGES_COLUMN_OPIDS + "=?";
        String sortBy = OUT_MESSAGES_COLUMN_TIME_STAMP + " DESC";
        _db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = _db.query(OUT_MESSAGES_TABLE, columns, q, selArgs, null, null, sortBy);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    OnPageMessage message = getMessage(cursor);
                    messages.add(message);
                } while (cursor.moveToNext());

            }
            _db.setTransactionSuccessful();

        } catch (Exception e) {
            AppLog.e(TAG, "Error getting all info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return messages;
    }

    /**
     * Folds rows into conversations, and rows arrive newest first, so the newest row of each group
     * creates its OnPageSubject. Example: a reply r2 with parent m1, then PAGE m1; r2 creates the
     * entry under m1, and m1 adds its recipients and sets the type to PAGE. The type therefore
     * ends as the oldest row's type.
     */
    public Map<String, OnPageSubject> getSubjects() {
        Map<String, OnPageSubject> map = new HashMap<String, OnPageSubject>();
        Context context = OnPageApp.getAppContext();

        String[] columns = null; // All
        String[] selArgs = null;
        String q = null;
        String sortBy = OUT_MESSAGES_COLUMN_TIME_STAMP + " DESC";
        _db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = _db.query(OUT_MESSAGES_TABLE, columns, q, selArgs, null, null, sortBy);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    OnPageMessage message = getMessage(cursor);
                    String key = message.getParentMessageId();
                    String subjectText = message.getSubject();
                    // Any type other than PAGE or MESSAGE counts as a reply. A null type throws
                    // here, which ends the loop and returns the groups built so far.
                    if (!message.getMessageType().equals("PAGE")
                            && !message.getMessageType().equals("MESSAGE")) {
                        // Only the first occurrence of the localized reply prefix is removed, so
                        // the group title matches the original subject.
                        String re = context.getResources().getString(R.string.replies_message_re);
                        // If its a reply then parentMessageId is the key else it is the messageId
                        subjectText = subjectText.replaceFirst(re, "");
                    } else {
                        key = message.getId();
                    }
                    // Looking for the other part of the conversation
                    OnPageSubject subject = map.get(key);
                    if (subject == null) {
                        // The cleaned subject is written back into the message before it seeds the
                        // group.
                        message.setSubject(subjectText);
                        subject = new OnPageSubject(message);
                        subject.setID(key);
                        subject.setUnRead(false);
                        map.put(key, subject);
                    } else {
                        // Later, older rows change only the recipients and type; subject text and
                        // id stay those of the first row seen.
                        subject.addContactsList(message.getRecipients());
                        subject.setSubjectType(message.getMessageType());
                        map.put(key, subject);
                    }
                } while (cursor.moveToNext());
            }
            _db.setTransactionSuccessful();

        } catch (Exception e) {
            AppLog.e(TAG, "Error getting all info from the table", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return map;
    }

    /**
     * The cursor must sit on a row that has every column, which is why the queries pass null for
     * columns. Each returned message also triggers separate lookups for statuses, attachments and
     * one contact per recipient.
     */
    private OnPageMessage getMessage(final Cursor cursor) {
        String opids = cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_OPIDS));
        String possibleAnswers = "";
        String subject = "";
        String body = "";

        OnPageMessage out = new OnPageMessage();
        String id = cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_ID));
        out.setId(id);

        // A null flag reads as 0, so the row is treated as plain text.
        boolean isCrypto = cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1;
        if (isCrypto) {
            // Decryption runs in the order answers, subject, body. If the subject fails, the
            // answers already decrypted are kept while subject and body stay "".
            try {
                possibleAnswers = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_ANSWERS)));
                subject = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_SUBJECT)));
                body = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_BODY)));

            } catch (Exception e) {
                e.printStackTrace();
            }
            out.setSubject(subject);
            out.setBody(body);
        } else {
            possibleAnswers = cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_ANSWERS));
            out.setSubject(cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_SUBJECT)));
            out.setBody(cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_BODY)));
        }
        out.setCreatedOn(cursor.getLong(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_TIME_STAMP)));
        out.setMessageType(cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_TYPE)));
        out.setPossibleAnswers(StringUtils.toList(possibleAnswers, SEPARATOR));
        out.setRecipients(StringUtils.toList(opids, SEPARATOR));
        out.setParentMessageId(cursor.getString(cursor.getColumnIndex(OUT_MESSAGES_COLUMN_PARENT_MESSAGE_ID)));
        // Getting statuses
        List<MessageStatus> statusList = DataAccessController.getInstance().getMessageStatus(id);
        // When no statuses are stored, one placeholder SENT status per recipient is added, dated
        // with the message's creation time.
        if (GeneralUtils.isNullOrEmpty(statusList)) {
            for (String opid : out.getRecipients()) {
                MessageStatus status = new MessageStatus();
                status.setId("tmp_" + System.currentTimeMillis());
                status.setCreatedOn(out.getCreatedOn());
                status.setMessageId(out.getId());
                status.setOpid(opid);
                status.setType(MessageStatus.STATUS.SENT.toValue());
                statusList.add(status);
            }
        }
        // Getting the attachments
        List<Attachment> attachmentList = DataAccessController.getInstance().getAllAttachments(id);
        out.setStatuses(statusList);
        out.setAttachments(attachmentList);
        out.setRecipientsName(createListRecipientsName(out.getRecipients()));
        return out;
    }

    /**
     * Returns one name per recipient in the same order, falling back to the raw opid. For
     * ["a","b"] with only "a" known as "Ann", the result is ["Ann","b"].
     */
    private List<String> createListRecipientsName(List<String> recipients) {
        List<String> out = new ArrayList<>();
        for (String opid : recipients) {
            OnPageContact contact = DataAccessController.getInstance().getContactByOpid(opid);
            if (contact != null && !GeneralUtils.isNullOrEmpty(contact.getDisplayName())) {
                out.add(contact.getDisplayName());
            } else {
                out.add(opid);
            }
        }
        return out;
    }
}
