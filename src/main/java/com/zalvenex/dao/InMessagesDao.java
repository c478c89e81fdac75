/*
 * Stores incoming messages in an SQLite table and reads them back as OnPageMessage objects, with
 * subject, body, sender name and possible answers encrypted through CryptoUtils on every write.
 * The static createTable and upgradeTable methods build and migrate the schema on the handle they
 * are given, while instances work on the handle passed to the constructor. Every read goes through
 * getMessage, which decrypts a row only when its crypto flag is 1 and also pulls attachments and,
 * when needed, a contact's display name from DataAccessController. Messages are soft-deleted by
 * setting their status to REMOVED, and each query chooses whether to skip such rows. Most reads
 * run inside a transaction, and almost every failure is logged and swallowed, leaving an empty,
 * partial or null result.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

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

/**
 * Instances never open or close the database: the handle comes from the caller and is used by
 * every instance method.
 */
public class InMessagesDao {
    private static final String TAG = "InMessagesDao";
    /**
     * Joins the list of possible answers into one stored string on write, and splits that string
     * back into a list on read.
     */
    private static final String SEPARATOR = ";";

    protected static final String IN_MESSAGES_TABLE = "in_messages";

    protected static final String IN_MESSAGES_COLUMN_INDEX = "in_messages_index";
    protected static final String IN_MESSAGES_COLUMN_ID = "in_messages_id";
    protected static final String IN_MESSAGES_COLUMN_IS_READ = "in_messages_read";
    protected static final String IN_MESSAGES_COLUMN_SUBJECT = "in_messages_subject";
    protected static final String IN_MESSAGES_COLUMN_BODY = "in_messages_body";
    protected static final String IN_MESSAGES_COLUMN_ANSWERS = "in_messages_answers";
    /**
     * Holds 1 when the subject, body, sender name and answers columns contain encrypted text. Rows
     * that existed before this column was added get 0 and are read as plain text.
     */
    protected static final String CRYPTO = "in_messages_crypto";
    protected static final String IN_MESSAGES_COLUMN_ALLOW_REPLY = "in_messages_allow_reply";
    protected static final String IN_MESSAGES_COLUMN_SENDER_OPID = "in_messages_opid";
    protected static final String IN_MESSAGES_COLUMN_TIME_STAMP = "in_messages_time_stamp";
    protected static final String IN_MESSAGES_COLUMN_SENDER_TYPE = "in_messages_sender_type";
    protected static final String IN_MESSAGES_COLUMN_SENDER_NAME = "in_messages_sender_name";
    protected static final String IN_MESSAGES_COLUMN_TYPE = "in_messages_type";
    protected static final String IN_MESSAGES_COLUMN_PARENT_MESSAGE_ID = "in_messages_parent_message_id";
    protected static final String IN_MESSAGES_COLUMN_FULL_INFO = "in_messages_full_info";
    protected static final String IN_MESSAGES_COLUMN_LAST_STATUS = "in_messages_last_status";


    /**
     * Message ids are unique, so replace and INSERT OR REPLACE overwrite any row with the same id
     * instead of adding a second one.
     */
    private static final String IN_MESSAGES_TABLE_CREATE = "create table " + IN_MESSAGES_TABLE +
            " (" + IN_MESSAGES_COLUMN_INDEX + " integer primary key AUTOINCREMENT," +
            IN_MESSAGES_COLUMN_ID + " varchar(150) unique, " +
            IN_MESSAGES_COLUMN_IS_READ + " integer," +
            IN_MESSAGES_COLUMN_SUBJECT + " text," +
            "  " + IN_MESSAGES_COLUMN_BODY + " text," +
            "  " + IN_MESSAGES_COLUMN_ANSWERS + " varchar(450), " +
            IN_MESSAGES_COLUMN_ALLOW_REPLY + " integer, " +
            IN_MESSAGES_COLUMN_SENDER_OPID + " varchar(50), " +
            IN_MESSAGES_COLUMN_SENDER_TYPE + " varchar(50), " +
            IN_MESSAGES_COLUMN_SENDER_NAME + " varchar(150), " +
            IN_MESSAGES_COLUMN_TYPE + " varchar(20), " +
            IN_MESSAGES_COLUMN_PARENT_MESSAGE_ID + " varchar(150), " +
            IN_MESSAGES_COLUMN_FULL_INFO + " integer, " +
            IN_MESSAGES_COLUMN_TIME_STAMP + " integer, " +
            IN_MESSAGES_COLUMN_LAST_STATUS + " varchar(20), " +
            CRYPTO + " bool default 0);";

    private SQLiteDatabase _db;

    public InMessagesDao(SQLiteDatabase db) {
        _db = db;
    }

    /**
     * Any error is only logged, so a caller cannot tell from this method whether the table exists.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            db.execSQL(IN_MESSAGES_TABLE_CREATE);
            AppLog.d(TAG, "table created");
        } catch (Exception ex) {
            AppLog.e(TAG, "Error creating the table", ex);
        }
    }

    /**
     * All steps run in one transaction. A SQLException skips setTransactionSuccessful, so every
     * change made in this call is rolled back, and it is logged and rethrown like any other
     * exception, so the database is not opened at its old version as if upgraded.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Each block runs only when the upgrade crosses its version. For example, 3 to 11 runs
            // both blocks, while 7 to 11 runs only the crypto-column block.
            if(oldVersion <= 4 && newVersion >= 5) {
                db.execSQL("ALTER TABLE " + IN_MESSAGES_TABLE + " ADD COLUMN " + IN_MESSAGES_COLUMN_SENDER_TYPE + " VARCHAR(50) DEFAULT ''");
                db.execSQL("ALTER TABLE " + IN_MESSAGES_TABLE + " ADD COLUMN " + IN_MESSAGES_COLUMN_SENDER_NAME + " VARCHAR(150) DEFAULT ''");
                db.execSQL("ALTER TABLE " + IN_MESSAGES_TABLE + " ADD COLUMN " + IN_MESSAGES_COLUMN_TYPE + " VARCHAR(20) DEFAULT 'PAGE'");
                db.execSQL("ALTER TABLE " + IN_MESSAGES_TABLE + " ADD COLUMN " + IN_MESSAGES_COLUMN_PARENT_MESSAGE_ID + " VARCHAR(150) DEFAULT ''");
                db.execSQL("ALTER TABLE " + IN_MESSAGES_TABLE + " ADD COLUMN " + IN_MESSAGES_COLUMN_FULL_INFO + " INTEGER DEFAULT 0");

                //Adding a unique constraint for the message id
                db.execSQL("create unique index unique_in_messages_id on " + IN_MESSAGES_TABLE + "(" + IN_MESSAGES_COLUMN_ID + ")");
                //Adding the status column
                db.execSQL("ALTER TABLE " + IN_MESSAGES_TABLE + " ADD COLUMN " + IN_MESSAGES_COLUMN_LAST_STATUS + " VARCHAR(20) DEFAULT '" + MessageStatus.STATUS.DELIVERED.toValue() + "'");
                //Cleaning all the OPIDS from the old format
                cleanOldOpids(db);
            }

            if(oldVersion <= 10 && newVersion >= 11) {
                //Altering the IN_MESSAGES_TABLE

            	db.execSQL("ALTER TABLE "+IN_MESSAGES_TABLE+" ADD COLUMN "+CRYPTO+" BOOL DEFAULT 0");	
            }

            AppLog.d(TAG, "Table upgrade completed from old: " + oldVersion + " to: " + newVersion);
            db.setTransactionSuccessful();

        } catch (SQLException ex) {
            AppLog.e(TAG, "Error upgrading the table", ex);
            throw ex;
        }finally{
            db.endTransaction();
        }
    }

    /**
     * Writes one message with no transaction of its own, and ignores a null message. Unlike
     * saveAll, it stores the message's own read flag and status over whatever was stored, and
     * delete depends on that. Any exception is logged and not rethrown, so callers get no signal
     * of failure.
     */
    public void save(OnPageMessage message) {
        if (message != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(IN_MESSAGES_COLUMN_ID, message.getId());
                values.put(IN_MESSAGES_COLUMN_IS_READ, message.isRead() ? 1 : 0);
                values.put(IN_MESSAGES_COLUMN_SUBJECT, CryptoUtils.encryptMsg(message.getSubject()));
                values.put(IN_MESSAGES_COLUMN_BODY, CryptoUtils.encryptMsg(message.getBody()));
                values.put(IN_MESSAGES_COLUMN_SENDER_NAME, CryptoUtils.encryptMsg(message.getSenderName()));
                values.put(IN_MESSAGES_COLUMN_ANSWERS, CryptoUtils.encryptMsg(StringUtils.toString(message.getPossibleAnswers(), SEPARATOR)));
                // Set to 1 because the four text fields above were encrypted.
                values.put(CRYPTO,1);
                values.put(IN_MESSAGES_COLUMN_ALLOW_REPLY, message.isReplyAllowed() ? 1 : 0);
                values.put(IN_MESSAGES_COLUMN_SENDER_OPID, message.getSenderOpid());
                values.put(IN_MESSAGES_COLUMN_SENDER_TYPE, message.getSenderType());
                values.put(IN_MESSAGES_COLUMN_TYPE, message.getMessageType());
                values.put(IN_MESSAGES_COLUMN_TIME_STAMP, message.getCreatedOn());
                values.put(IN_MESSAGES_COLUMN_PARENT_MESSAGE_ID, message.getParentMessageId());
                values.put(IN_MESSAGES_COLUMN_FULL_INFO, message.isFullInfo() ? 1 : 0);
                values.put(IN_MESSAGES_COLUMN_LAST_STATUS, message.getLastStatus());
                // With the unique id, a row that already exists is deleted and the new one
                // inserted, so its autoincrement index changes.
                _db.replace(IN_MESSAGES_TABLE, null, values);

                //Saving the attachments in the table
                DataAccessController.getInstance().saveAllAttachment(message.getAttachments());
            } catch (Exception ex) {
                AppLog.e(TAG, "Error saving in the table");
            }
        }
    }

    /**
     * Returns null when no row matches or when the read fails. A soft-deleted (REMOVED) message is
     * still returned.
     */
    public OnPageMessage getById(String id) {
        OnPageMessage message = null;
        String[] selection = new String[]{id};
        _db.beginTransaction();

        Cursor cursor = null;
        try {
            cursor = _db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_ID + "=?", selection, null, null, null);
            if (cursor != null) {
                // Since the id is unique, there is at most one row; any other count leaves the
                // result null.
                if (cursor.moveToFirst() && cursor.getCount() == 1)
                    message = getMessage(cursor);
            }
            _db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, "Error getting info from the table", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return message;
    }

    /**
     * Same lookup as getById, but a row whose status is REMOVED gives null.
     */
    public OnPageMessage getUndeletedMessageById(String id) {
        OnPageMessage message = null;
        String[] selection = new String[]{id, MessageStatus.STATUS.REMOVED.toValue()};
        _db.beginTransaction();

        Cursor cursor = null;
        try {
            cursor = _db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_ID + "=? AND " + IN_MESSAGES_COLUMN_LAST_STATUS + "!=?", selection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getCount() == 1)
                    message = getMessage(cursor);
            }
            _db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, "Error getting info from the table", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return message;
    }

    /**
     * Returns the non-removed messages, newest first. If a row fails part-way through the loop,
     * the messages read so far are still returned.
     */
    public List<OnPageMessage> getAll() {
        List<OnPageMessage> messages = new ArrayList<OnPageMessage>();
        String[] selection = new String[]{MessageStatus.STATUS.REMOVED.toValue()};

        _db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = _db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_LAST_STATUS + "!=?", selection, null, null, IN_MESSAGES_COLUMN_TIME_STAMP + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        OnPageMessage message = getMessage(cursor);
                        messages.add(message);
                    } while (cursor.moveToNext());
                }
            }
            _db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, "Error getting all info from the table", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return messages;
    }

    /**
     * A hard delete of every message row. Attachments are not touched here.
     */
    public void reset() {
        try {
            _db.delete(IN_MESSAGES_TABLE, null, null);
        } catch (Exception ex) {
            AppLog.e(TAG, "Error deleting from the table", ex);
        }
    }

    /**
     * This is a soft delete: the row stays, with status REMOVED. The "undeleted" queries, getAll
     * and getSubjects skip it, but getById, getReplies and getMessagesOpid still return it.
     */
    public boolean delete(OnPageMessage message) {
        // Returns true for any non-null message, because save reports no failure.
        boolean deleted = true;
        if (message != null) {
            message.setLastStatus(MessageStatus.STATUS.REMOVED.toValue());
            // Marking the message read also keeps it out of getUnreadMessages, which filters only
            // on the read flag and not on status.
            message.setRead(true);
            save(message);
        } else {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Writes the whole batch in one transaction with one compiled statement. For a message that is
     * already stored, it keeps the stored read flag and status. For example, a stored row with
     * read=1 and status REMOVED, fetched again with read=0 and DELIVERED, is written with 1 and
     * REMOVED, so it is neither marked unread nor undeleted.
     */
    public void saveAll(List<OnPageMessage> messages) {
        if (!GeneralUtils.isNullOrEmpty(messages)) {
            List<Attachment> attachmentsToInsert = new ArrayList<>();
            SQLiteStatement statement = null;
            _db.beginTransaction();
            try {
                String sql = "INSERT OR REPLACE INTO " + IN_MESSAGES_TABLE + "(" + 
                		IN_MESSAGES_COLUMN_ID + "," +
                        IN_MESSAGES_COLUMN_IS_READ + "," +
                        IN_MESSAGES_COLUMN_SUBJECT + "," +
                        IN_MESSAGES_COLUMN_BODY + "," +
                        IN_MESSAGES_COLUMN_ANSWERS + "," +
                        IN_MESSAGES_COLUMN_ALLOW_REPLY + "," +
                        IN_MESSAGES_COLUMN_SENDER_OPID + "," +
                        IN_MESSAGES_COLUMN_SENDER_TYPE + "," +
                        IN_MESSAGES_COLUMN_SENDER_NAME + "," +
                        IN_MESSAGES_COLUMN_TYPE + "," +
                        IN_MESSAGES_COLUMN_TIME_STAMP + "," +
                        IN_MESSAGES_COLUMN_PARENT_MESSAGE_ID + "," +
                        IN_MESSAGES_COLUMN_FULL_INFO + "," +
                        IN_MESSAGES_COLUMN_LAST_STATUS + "," +
                        CRYPTO + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
               
               
               
                statement = _db.compileStatement(sql);

                for (OnPageMessage msg : messages) {
                    // getById opens its own transaction, which nests inside the batch transaction
                    // on the same handle.
                    OnPageMessage storedMessage = getById(msg.getId());
                    boolean read = false;
                    String status = "";
                    if (storedMessage != null) {
                        read = storedMessage.isRead();
                        status = storedMessage.getLastStatus();
                    } else {
                        read = msg.isRead();
                        status = msg.getLastStatus();
                    }
                    // Every string bound below must be non-null, since SQLiteStatement.bindString
                    // throws on null. That exception aborts the whole batch, which is then rolled
                    // back.
                    statement.clearBindings();
                    statement.bindString(1, msg.getId());
                    statement.bindLong(2, read ? 1 : 0);
                    statement.bindString(3, CryptoUtils.encryptMsg(msg.getSubject()));
                    statement.bindString(4, CryptoUtils.encryptMsg(msg.getBody()));
                    statement.bindString(5,CryptoUtils.encryptMsg( StringUtils.toString(msg.getPossibleAnswers(), SEPARATOR)));
                    statement.bindLong(6, msg.isReplyAllowed() ? 1 : 0);
                    statement.bindString(7, msg.getSenderOpid());
                    statement.bindString(8, msg.getSenderType());
                    statement.bindString(9,CryptoUtils.encryptMsg( msg.getSenderName()));
                    statement.bindString(10, msg.getMessageType());
                    statement.bindLong(11, msg.getCreatedOn());
                    statement.bindString(12, msg.getParentMessageId());
                    statement.bindLong(13, msg.isFullInfo() ? 1 : 0);
                    statement.bindString(14, status);
                    // The crypto flag is 1 because parameters 3, 4, 5 and 9 were encrypted above.
                    statement.bindLong(15, 1);
                    statement.execute();
                    // Attachments are only collected here and are written once the loop ends.
                    attachmentsToInsert.addAll(msg.getAttachments());
                }
                _db.setTransactionSuccessful();

            } catch (Exception ex) {
                AppLog.e(TAG, "Error saving in the table", ex);
                attachmentsToInsert.clear();
            } finally {
                if (statement != null) {
                    statement.close();
                }
                _db.endTransaction();
            }

            // Attachments are saved after the transaction has ended, so they are not part of it.
            // The list is emptied when the batch fails, so no attachment is kept for a message
            // that was not stored.
            DataAccessController.getInstance().saveAllAttachment(attachmentsToInsert);
        }
    }

    /**
     * Returns both REPLY and REPLYALL messages for the parent, oldest first, including removed
     * ones. A null or empty parent id returns an empty list without running a query.
     */
    public List<OnPageMessage> getReplies(String parentID) {
        List<OnPageMessage> messages = new ArrayList<OnPageMessage>();
        if (!GeneralUtils.isNullOrEmpty(parentID)) {
            String[] selection = new String[]{parentID, "REPLY", "REPLYALL"};
            Cursor cursor = null;
            _db.beginTransaction();
            try {
                cursor = _db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_PARENT_MESSAGE_ID + "=? AND " + IN_MESSAGES_COLUMN_TYPE + " IN(?,?)", selection, null, null, IN_MESSAGES_COLUMN_TIME_STAMP + " ASC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            OnPageMessage message = getMessage(cursor);
                            messages.add(message);
                        } while (cursor.moveToNext());
                    }
                }
                _db.setTransactionSuccessful();
            } catch (Exception ex) {
                AppLog.e(TAG, "Error getting all info from the table", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                _db.endTransaction();
            }
        }


        return messages;
    }

    /**
     * Unlike getReplies, this matches only the type REPLY, not REPLYALL, and it skips messages
     * whose status is REMOVED.
     */
    public List<OnPageMessage> getUndeletedReplies(String parentID) {
        List<OnPageMessage> messages = new ArrayList<OnPageMessage>();
        if (!GeneralUtils.isNullOrEmpty(parentID)) {
            String[] selection = new String[]{parentID, "REPLY", MessageStatus.STATUS.REMOVED.toValue()};
            Cursor cursor = null;
            _db.beginTransaction();
            try {
                cursor = _db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_PARENT_MESSAGE_ID + "=? AND " + IN_MESSAGES_COLUMN_TYPE + "=? AND " + IN_MESSAGES_COLUMN_LAST_STATUS + "!=?",
                        selection, null, null, IN_MESSAGES_COLUMN_TIME_STAMP + " ASC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            OnPageMessage message = getMessage(cursor);
                            messages.add(message);
                        } while (cursor.moveToNext());
                    }
                }
                _db.setTransactionSuccessful();
            } catch (Exception ex) {
                AppLog.e(TAG, "Error getting all info from the table", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                _db.endTransaction();
            }
        }


        return messages;
    }

    /**
     * Returns messages whose read flag is 0, newest first, whatever their status.
     */
    public List<OnPageMessage> getUnreadMessages() {
        List<OnPageMessage> messages = new ArrayList<>();
        String[] selection = new String[]{"0"};

        _db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = _db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_IS_READ + "=?", selection, null, null, IN_MESSAGES_COLUMN_TIME_STAMP + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        OnPageMessage message = getMessage(cursor);
                        messages.add(message);
                    } while (cursor.moveToNext());
                }
            }
            _db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, "Error getting info from the table", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return messages;
    }

    /**
     * Builds a message from the cursor's current row without moving the cursor. Because it also
     * queries attachments and possibly contacts, each row costs extra lookups.
     */
    private OnPageMessage getMessage(Cursor cursor) {
        boolean read = cursor.getInt(cursor.getColumnIndex(IN_MESSAGES_COLUMN_IS_READ)) == 1;
        boolean allowReply = cursor.getInt(cursor.getColumnIndex(IN_MESSAGES_COLUMN_ALLOW_REPLY)) == 1;
        boolean fullInfo = cursor.getInt(cursor.getColumnIndex(IN_MESSAGES_COLUMN_FULL_INFO)) == 1;
        OnPageMessage message = new OnPageMessage();
        String answers = "";
        message.setId(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_ID)));
        message.setRead(read);
        // The flag is read per row, so one table can hold both encrypted and plain rows.
        boolean isValueCrypt = cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1;		
		if(isValueCrypt) {
			String subject = "";
			String body = "";
			String senderName = "";
			String possibleAnswers = "";
			// The fields are decrypted in order. If one throws, the fields before it keep their
			// values and the rest stay empty: a failure on the body keeps the subject and leaves
			// the body, sender name and answers as "".
			try {
					subject = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_SUBJECT)));	
					body = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_BODY)));	
					senderName = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_SENDER_NAME)));	
					possibleAnswers = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_ANSWERS)));		
			} catch (Exception e) {
				e.printStackTrace();
			}
            message.setSubject(subject);
            message.setBody(body);
            message.setSenderName(senderName);
            answers = possibleAnswers;
		}else {
			message.setSubject(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_SUBJECT)));
			message.setBody(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_BODY)));
			message.setSenderName(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_SENDER_NAME)));
            answers = cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_ANSWERS));
		}
        message.setReplyAllowed(allowReply);
        // Turns the joined answers string back into a list, using the same separator that save and
        // saveAll used to join it.
        message.setPossibleAnswers(StringUtils.toList(answers, SEPARATOR));
        message.setCreatedOn(cursor.getLong(cursor.getColumnIndex(IN_MESSAGES_COLUMN_TIME_STAMP)));
        message.setMessageType(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_TYPE)));
        message.setSenderOpid(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_SENDER_OPID)));
        message.setSenderType(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_SENDER_TYPE)));
        message.setParentMessageId(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_PARENT_MESSAGE_ID)));
        message.setFullInfo(fullInfo);
        //Attachments
        message.setAttachments(DataAccessController.getInstance().getAllAttachments(message.getId()));

        message.setLastStatus(cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_LAST_STATUS)));

        //Verifying that there is contact information if the sender name is empty
        String senderOpid = message.getSenderOpid();
        // The contact's display name fills only the returned object and is never written back to
        // the table.
        if (GeneralUtils.isNullOrEmpty(message.getSenderName()) && "OPID".equals(message.getSenderType())) {
            OnPageContact contact = DataAccessController.getInstance().getContactByOpid(senderOpid);
            if(contact != null && !GeneralUtils.isNullOrEmpty(contact.getDisplayName())) {
                message.setSenderName(contact.getDisplayName());
            }
        }

        return message;
    }

    /**
     * Runs during upgrade on rows that allow replies. It replaces a sender opid holding "(" with
     * the text between the first "(" and the first ")" after position 0: "Name (X1)" becomes "X1".
     * If there is no ")", or the opid is null, the exception goes to the catch below and ends the
     * scan, so the rows after it stay unchanged.
     */
    private static void cleanOldOpids(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_ALLOW_REPLY + "=1", null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_ID));
                        String value = cursor.getString(cursor.getColumnIndex(IN_MESSAGES_COLUMN_SENDER_OPID));
                        if(value.indexOf('(') != -1) {
                            int start = value.indexOf("(", 0);
                            int end = value.indexOf(")", 1);

                            value = value.substring(start + 1, end);

                            // Each row is updated by its message id, not by its autoincrement
                            // index.
                            String where = IN_MESSAGES_COLUMN_ID + "=?";

                            ContentValues cv = new ContentValues();
                            cv.put(IN_MESSAGES_COLUMN_SENDER_OPID, value);
                            db.update(IN_MESSAGES_TABLE, cv, where, new String[]{id});
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            AppLog.e("An error occured while tyring to clean the OPIDs values", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Matches the sender opid exactly, newest first, including removed messages.
     */
    public List<OnPageMessage> getMessagesOpid(String opid) {
        List<OnPageMessage> messages = new ArrayList<OnPageMessage>();
        String[] selection = new String[]{opid};

        _db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = _db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_SENDER_OPID + "=?", selection, null, null, IN_MESSAGES_COLUMN_TIME_STAMP + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        OnPageMessage message = getMessage(cursor);
                        messages.add(message);
                    } while (cursor.moveToNext());
                }
            }
            _db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, "Error getting all info from the table", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return messages;
    }

    /**
     * Groups non-removed messages into conversations. A PAGE or MESSAGE is keyed by its own id,
     * and any other type by its parent id. Rows arrive newest first, so the newest message of a
     * group creates the subject, while older ones add their senders and overwrite its type and
     * reply flag. For example, a REPLY at time 2 with parent A creates key A, then PAGE A at time
     * 1 sets the type back to PAGE.
     */
    public Map<String, OnPageSubject> getSubjects() {
        Map<String, OnPageSubject> subjects = new HashMap<>();
        Context ctx = OnPageApp.getAppContext();
        String[] selection = new String[]{MessageStatus.STATUS.REMOVED.toValue()};

        _db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = _db.query(IN_MESSAGES_TABLE, null, IN_MESSAGES_COLUMN_LAST_STATUS + "!=?", selection, null, null, IN_MESSAGES_COLUMN_TIME_STAMP + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        OnPageMessage message = getMessage(cursor);
                        String key = message.getParentMessageId();
                        String transformedSubject = message.getSubject();
                        String messageType = message.getMessageType();
                        if (messageType.equals("PAGE") || messageType.equals("MESSAGE")) {
                            key = message.getId();
                        } else {
                            // String.replaceFirst treats this resource text as a regular
                            // expression and removes only its first match from a reply's subject.
                            String replyString = ctx.getResources().getString(R.string.replies_message_re);
                            transformedSubject = transformedSubject.replaceFirst(replyString, "");
                        }
                        OnPageSubject subject = subjects.get(key);
                        if (subject != null) {
                            List<String> senders = new ArrayList<String>();
                            senders.add(message.getSenderOpid());
                            subject.addContactsList(senders);
                            //Taking the type and the reply flag from the current message
                            subject.setSubjectType(message.getMessageType());
                            subject.setReplyAllowed(message.isReplyAllowed());
                            //If at least one of the messages is unread, the conversation is marked as unread
                            if (!subject.isUnRead() && !message.isRead()) {
                                subject.setUnRead(true);
                            }

                            //Updating the conversation in the map
                            subjects.put(key, subject);
                        } else {
                            // The subject with the reply prefix removed is put on the message
                            // before the conversation is built from it.
                            message.setSubject(transformedSubject);
                            subject = new OnPageSubject(message);
                            subject.setID(key);
                            subjects.put(key, subject);
                        }
                    } while (cursor.moveToNext());
                }
            }
            _db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, "Error getting all info from the table", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            _db.endTransaction();
        }

        return subjects;
    }

}
