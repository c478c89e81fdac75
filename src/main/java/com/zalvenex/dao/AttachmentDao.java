/*
 * Stores message attachments in an SQLite table and keeps their names, types and files encrypted
 * through CryptoUtils. Writes encrypt the name and type columns, set the crypto flag to 1 and
 * encrypt the file at the path. Every read goes through getAttachment, which decrypts flagged
 * columns and also decrypts the file, so each query that returns rows touches those files.
 * Deletion by id or by message removes encrypted files only after rows were actually deleted.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalvenex.model.Attachment;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.utils.CryptoUtils;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttachmentDao {

    private static final String TAG = "AttachmentDao";
    
    protected static final String ATTACHMENT_TABLE = "attachment";

    /**
     * attachment_id is unique, so save and saveAll overwrite an existing row with the same id
     * instead of adding one; the crypto column defaults to 0, so rows written without it are read
     * back as plain text.
     */
    private static final String ATTACHMENT_TABLE_CREATE = "create table " + ATTACHMENT_TABLE
            + " (attachment_index integer primary key AUTOINCREMENT,"
            + "attachment_id varchar(150) unique, "
            + "attachment_message_id varchar(450), "
            + "attachment_name varchar(150), "
            + "attachment_type varchar(50), "
            + "attachment_path varchar(150), "
            + "attachment_created_on integer, "
            + "attachment_crypto bool default 0" + ");";

    
    
    /**
     * Column names are built from the table name, so they must match the literals in the create
     * statement, e.g. attachment_created_on.
     */
    protected static final String ATTACHMENT_COLUMN_INDEX = ATTACHMENT_TABLE + "_index";
    protected static final String ATTACHMENT_COLUMN_ID = ATTACHMENT_TABLE + "_id";
    protected static final String ATTACHMENT_COLUMN_MESSAGE_ID = ATTACHMENT_TABLE + "_message_id";
    protected static final String ATTACHMENT_COLUMN_NAME = ATTACHMENT_TABLE + "_name";
    protected static final String ATTACHMENT_COLUMN_TYPE = ATTACHMENT_TABLE + "_type";
    protected static final String ATTACHMENT_COLUMN_PATH = ATTACHMENT_TABLE + "_path";
    protected static final String ATTACHMENT_COLUMN_CREATED_ON = ATTACHMENT_TABLE + "_created_on";
    protected static final String CRYPTO = ATTACHMENT_TABLE + "_crypto";

   
    /**
     * DB
     */
    private SQLiteDatabase _db;

    // /////////////
    // CONSTRUCT //
    // /////////////
    public AttachmentDao(SQLiteDatabase db) {
        _db = db;
    }

    /**
     * Any failure, such as the table already existing, is logged and not rethrown, so callers
     * cannot tell whether the table was created.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            db.execSQL(ATTACHMENT_TABLE_CREATE);
            AppLog.d(TAG, "table created");
        } catch (Exception e) {
            AppLog.e(TAG, "Error creating the table", e);
        }
    }

    /**
     * Each step runs when the version range crosses its boundary: 3 to 6 creates the table, 10 to
     * 11 only adds the crypto column, and 5 to 10 does nothing. A failing ALTER is logged here,
     * while createTable logs its own errors.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            
            if (oldVersion <= 4 && newVersion >= 5) {
                //Create attachment table
                createTable(db);
            }
            
            if ( oldVersion <= 10 && newVersion >= 11 ) {
                //Add new columns
                db.execSQL("ALTER TABLE " + ATTACHMENT_TABLE + " ADD COLUMN " + CRYPTO + " BOOL DEFAULT 0");
            }

            AppLog.d(TAG, "Table upgrade completed from old: " + oldVersion + " to: "
                    + newVersion);
        } catch (SQLException e) {
            AppLog.e(TAG, "Error upgrading the table", e);
        }
    }

    /**
     * A null attachment is ignored. The file is encrypted before the row is written, so if
     * encryption throws, the exception is logged and no row is stored.
     */
    public void save(Attachment attachment) {
        if (attachment != null) {
            try {
                ContentValues vals = new ContentValues();
                vals.put(ATTACHMENT_COLUMN_ID, attachment.getId());
                vals.put(ATTACHMENT_COLUMN_MESSAGE_ID, attachment.getMessageId());
                vals.put(ATTACHMENT_COLUMN_NAME, CryptoUtils.encryptMsg(attachment.getName()));
                vals.put(ATTACHMENT_COLUMN_TYPE, CryptoUtils.encryptMsg(attachment.getType()));
                // Flags the row so that getAttachment decrypts the name and type when reading it
                // back.
                vals.put(CRYPTO, 1);
                vals.put(ATTACHMENT_COLUMN_PATH, attachment.getPath());
                vals.put(ATTACHMENT_COLUMN_CREATED_ON, attachment.getCreatedOn());
                CryptoUtils.encryptFile( attachment.getPath(), attachment.getName() );

                _db.replace(ATTACHMENT_TABLE, null, vals);
            } catch (Exception e) {
                AppLog.e(TAG, "Error saving in the table");
            }
        }
    }

    public Attachment getById(String attachmentId) {
        Attachment attachment = null;
        Cursor cursor = null;
        final String[] selectionArgs = {
            attachmentId
        };
        try {
            cursor = _db.query(ATTACHMENT_TABLE, null, ATTACHMENT_COLUMN_ID + "=?", selectionArgs,
                    null, null, null);
            // Because attachment_id is unique, at most one row matches; no match or an error
            // returns null.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                attachment = getAttachment(cursor);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting info from the table", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return attachment;
    }

    /**
     * Returns every attachment of the message, or an empty list when none match or the query
     * fails; each row also decrypts its file through getAttachment.
     */
    public List<Attachment> getByMessageId(String messageId) {
        List<Attachment> attachments = new ArrayList<Attachment>();
        Cursor cursor = null;
        final String[] selectionArgs = {
            messageId
        };
        try {
            cursor = _db.query(ATTACHMENT_TABLE, null, ATTACHMENT_COLUMN_MESSAGE_ID + "=?", selectionArgs,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Attachment attachment = getAttachment(cursor);
                    attachments.add(attachment);
                } while (cursor.moveToNext());
            }
           
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting info from the table", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return attachments;
    }

    public List<Attachment> getAll() {
        List<Attachment> attachments = new ArrayList<Attachment>();
        Cursor cursor = null;
        try {
            cursor = _db.query(ATTACHMENT_TABLE, null, null, null, null, null, null);
           
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Attachment attachment = getAttachment(cursor);
                    attachments.add(attachment);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting all info from the table", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return attachments;
    }

    /**
     * Selects rows with 0 < created_on <= createdOn and a path other than the empty string, oldest
     * first. For example, with createdOn 1000, rows at 0 and 1500 are left out and rows at 500 and
     * 1000 are returned. A NULL path also fails the != test in SQL, so those rows are excluded
     * too.
     */
    public List<Attachment> getAllBefore(long createdOn) {
        List<Attachment> attachments = new ArrayList<Attachment>();
        Cursor cursor = null;
        try {
            final String[] selectionArgs = {
                    String.valueOf(createdOn), String.valueOf(0), ""
            };
            cursor = _db.query(
                    ATTACHMENT_TABLE,
                    null,
                    ATTACHMENT_COLUMN_CREATED_ON + "<=? AND " + ATTACHMENT_COLUMN_CREATED_ON
                            + ">? AND " + ATTACHMENT_COLUMN_PATH + "!=?", selectionArgs,
                    null, null, ATTACHMENT_COLUMN_CREATED_ON + " ASC");
           
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Attachment attachment = getAttachment(cursor);
                    attachments.add(attachment);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error getting all info from the table", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return attachments;
    }

    /**
     * Removes every row but no files, unlike delete and deleteByMessage.
     */
    public void reset() {
        try {
            _db.delete(ATTACHMENT_TABLE, null, null);
        } catch (Exception e) {
            AppLog.e(TAG, "Error deleting from the table", e);
        }
    }

    public boolean delete(Attachment a) {
        boolean isDeleted = false;
        if (a != null) {
            final String[] selectionArgs = {
                a.getId()
            };
            try {
                // The file is deleted only when exactly one row was removed, so an unknown id
                // leaves the disk untouched and returns false.
                isDeleted = _db.delete(ATTACHMENT_TABLE, ATTACHMENT_COLUMN_ID + "=?",
                        selectionArgs) == 1;
                if ( isDeleted ) {
                    //Delete file
                    CryptoUtils.deleteEncryptedAttachment( a.getPath(), a.getName() );
                }
            } catch (Exception e) {
                AppLog.e(TAG, "Error deleting from the table", e);
            }
        }
        return isDeleted;
    }
    
    public boolean deleteByMessage(OnPageMessage om) {
        boolean isDeleted = false;
        if (om != null) {
            final String[] selectionArgs = {
                om.getId()
            };
            try {
                // Rows are matched by message id, but the files to delete come from the message's
                // own attachment list, not from the removed rows.
                int nRegs = _db.delete(ATTACHMENT_TABLE, ATTACHMENT_COLUMN_MESSAGE_ID + "=?",
                        selectionArgs);
                isDeleted = nRegs > 0;
                
                if ( isDeleted ) {
                    //Delete all the related attachments
                    List<Attachment> attachments = om.getAttachments();
                    for ( Attachment a : attachments ) {
                        //Delete file
                        CryptoUtils.deleteEncryptedAttachment( a.getPath(), a.getName() );
                    }
                }
            } catch (Exception e) {
                AppLog.e(TAG, "Error deleting from the table", e);
            }
        }
        return isDeleted;
    }
    
    
    /**
     * Writes all rows in one transaction with a single compiled statement reused for each row; any
     * exception skips setTransactionSuccessful, so endTransaction rolls back every row of the
     * batch, while files encrypted in earlier iterations stay encrypted.
     */
    public void saveAll(List<Attachment> attachments) {
        if (!GeneralUtils.isNullOrEmpty(attachments)) {
            SQLiteStatement prepSt = null;
            _db.beginTransaction();
            try {
                prepSt = _db
                        .compileStatement("INSERT OR REPLACE INTO " + AttachmentDao.ATTACHMENT_TABLE
                                + "(" + ATTACHMENT_COLUMN_ID + "," + ATTACHMENT_COLUMN_MESSAGE_ID
                                + "," + ATTACHMENT_COLUMN_NAME + "," + ATTACHMENT_COLUMN_TYPE + ","
                                + ATTACHMENT_COLUMN_PATH + "," + ATTACHMENT_COLUMN_CREATED_ON + "," + CRYPTO + ") VALUES (?,?,?,?,?,?,?);");

                Iterator<Attachment> it = attachments.iterator();
                while (it.hasNext()) {
                    Attachment attachment = it.next();
                    prepSt.clearBindings();
                    // bindString rejects null with an IllegalArgumentException, so a null id,
                    // message id or path aborts the whole batch.
                    prepSt.bindString(1, attachment.getId());
                    prepSt.bindString(2, attachment.getMessageId());
                    prepSt.bindString(3, CryptoUtils.encryptMsg(attachment.getName()));
                    prepSt.bindString(4, CryptoUtils.encryptMsg(attachment.getType()));
                    prepSt.bindString(5, attachment.getPath());
                    prepSt.bindLong(6, attachment.getCreatedOn());
                    // The same crypto flag as in save, bound to the seventh placeholder.
                    prepSt.bindLong(7, 1);
                    prepSt.execute();
                    CryptoUtils.encryptFile( attachment.getPath(), attachment.getName() );
                }

                _db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.e(TAG, "Error saving in the table", e);
            } finally {
                if (prepSt != null) {
                    prepSt.close();
                }
                _db.endTransaction();
            }
        }
    }

    /**
     * Maps the current cursor row to an Attachment without moving the cursor, so callers must
     * position it first.
     */
    private Attachment getAttachment(Cursor cursor) {
        Attachment attachment = new Attachment();
        attachment.setId(cursor.getString(cursor.getColumnIndex(ATTACHMENT_COLUMN_ID)));
        attachment.setMessageId(cursor.getString(cursor.getColumnIndex(ATTACHMENT_COLUMN_MESSAGE_ID)));
        
        // Rows with flag 0, such as those that existed before the upgrade added the column with
        // default 0, are read as stored.
        boolean isCrypted = (cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1);

        if (isCrypted) {
            String name = "";
            String type = "";

            // If decryption throws, whatever was not yet decrypted stays empty: a failure on the
            // type keeps the decrypted name and sets the type to an empty string, while a failure
            // on the name leaves both empty.
            try {
                name = CryptoUtils.decryptMsg( cursor.getString(cursor.getColumnIndex(ATTACHMENT_COLUMN_NAME)) );
                type = CryptoUtils.decryptMsg( cursor.getString(cursor.getColumnIndex(ATTACHMENT_COLUMN_TYPE)) );
            } catch (Exception e) {
                e.printStackTrace();
            }

            attachment.setName( name );
            attachment.setType( type );
        } else {
            attachment.setName(cursor.getString(cursor.getColumnIndex(ATTACHMENT_COLUMN_NAME)));
            attachment.setType(cursor.getString(cursor.getColumnIndex(ATTACHMENT_COLUMN_TYPE)));
        }
        
        
        attachment.setPath(cursor.getString(cursor.getColumnIndex(ATTACHMENT_COLUMN_PATH)));
        attachment.setCreatedOn(cursor.getLong(cursor.getColumnIndex(ATTACHMENT_COLUMN_CREATED_ON)));

        // Runs for every row read; decryptFile takes the path and the decrypted name, so this must
        // follow the name step.
        CryptoUtils.decryptFile( attachment.getPath(), attachment.getName() );
        
        
        return attachment;
    }

}
