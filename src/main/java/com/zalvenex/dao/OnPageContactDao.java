/*
 * Keeps a local SQLite table of contacts, storing each display name encrypted with CryptoUtils and
 * marking such rows with a crypto flag. save and saveAll both replace any row with the same OPID.
 * Reads go through the private getContacts, filtered by the type column, or through get for one
 * OPID, and both decrypt the name only when the flag is 1. All deletes go through the private
 * delete, which wraps each removal in its own transaction. createTable and upgradeTable use a
 * database the caller passes in, while instance methods use the one given to the constructor.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalvenex.model.OnPageContact;
import com.zalvenex.ui.activity.utils.CryptoUtils;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class OnPageContactDao {
    private static final String TAG = "OnPageContactDao";
    private SQLiteDatabase _db;

    protected static final String ONPAGE_CONTACT_TABLE = "contacts";
    protected static final String ONPAGE_CONTACT_INDEX = "contacts_index";
    protected static final String ONPAGE_CONTACT_NAME = "contacts_name";
    protected static final String ONPAGE_CONTACT_OPID = "contacts_opid";
    protected static final String ONPAGE_CONTACT_UID = "contacts_uid";
    protected static final String ONPAGE_CONTACT_TYPE = "contacts_type";
    /**
     * Flag column: 1 means the name column holds CryptoUtils output. Rows present when the upgrade
     * added this column get 0 and keep their plain names.
     */
    protected static final String CRYPTO = "contacts_crypto";


    /**
     * OPID is UNIQUE, so INSERT OR REPLACE and replace delete any existing row with the same OPID
     * and insert a fresh one with a new index.
     */
    protected static final String ONPAGE_CONTACT_TABLE_CREATE =
            "create table " + ONPAGE_CONTACT_TABLE + " ("
                    + ONPAGE_CONTACT_INDEX + " integer primary key AUTOINCREMENT, "
                    + ONPAGE_CONTACT_NAME + " varchar(150), "
                    + ONPAGE_CONTACT_OPID + " varchar(150) UNIQUE, "
                    + ONPAGE_CONTACT_UID + " varchar(150), "
                    + ONPAGE_CONTACT_TYPE + " integer, "
                    + CRYPTO + " bool default 0);";

    public OnPageContactDao(SQLiteDatabase db) {
        this._db = db;
    }

    public static void createTable(SQLiteDatabase db) {
        try {
            db.execSQL(ONPAGE_CONTACT_TABLE_CREATE);
            AppLog.d(TAG, "table created");
        } catch (Exception e) {
            AppLog.e(TAG, "Error creating the table", e);
        }
    }

    /**
     * Each step runs when the upgrade crosses its version, so a jump runs every step in order. For
     * example, 3 to 11 adds uid and type, empties the table, adds the index and adds crypto. All
     * steps share one transaction, so an SQLException rolls them all back and is logged and
     * rethrown.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Conditions compare oldVersion with <= and newVersion with >=, so an upgrade from 4
            // to 6 runs only the second step.
            if (oldVersion <= 3 && newVersion >= 4) {
                db.execSQL("ALTER TABLE " + ONPAGE_CONTACT_TABLE + " ADD COLUMN " + ONPAGE_CONTACT_UID + " VARCHAR(150) DEFAULT ''");
                db.execSQL("ALTER TABLE " + ONPAGE_CONTACT_TABLE + " ADD COLUMN " + ONPAGE_CONTACT_TYPE + " integer DEFAULT 0");
                // The table is emptied right after the columns are added, so no surviving row
                // carries the empty uid and type 0 defaults.
                db.delete(ONPAGE_CONTACT_TABLE, null, null);
            }
            if (oldVersion <= 5 && newVersion >= 6) {
                // Rows are removed first because creating a unique index fails if two existing
                // rows share an OPID.
                db.delete(ONPAGE_CONTACT_TABLE, null, null);
                db.execSQL("create unique index unique_contacts_opid on contacts(contacts_opid)");
            }
            if (oldVersion <= 10 && newVersion >= 11) {
                db.execSQL("ALTER TABLE " + ONPAGE_CONTACT_TABLE + " ADD COLUMN " + CRYPTO + " BOOL DEFAULT 0");
            }
            AppLog.d(TAG, "Table upgrade completed from old: " + oldVersion + " to: " + newVersion);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            AppLog.e(TAG, "Error upgrading the table", e);
            throw e;
        } finally {
            db.endTransaction();
        }


    }

    public void reset() {
        deleteAll();
    }

    /**
     * A null or empty list does nothing. One compiled statement is reused for every contact inside
     * one transaction. A failure on any contact, such as a null OPID or UID rejected by
     * bindString, is caught and rolls back the whole batch. Each row is stored with an encrypted
     * name and flag 1.
     */
    public void saveAll(List<OnPageContact> onPageContacts) {
        if (!GeneralUtils.isNullOrEmpty(onPageContacts)) {
            SQLiteStatement stmt = null;
            _db.beginTransaction();
            try {
                // Replacing by OPID gives the row a new index. With A at index 1 and B at 2,
                // saving A again stores it at 3, so getContacts lists A before B.
                stmt = _db.compileStatement("INSERT OR REPLACE INTO " + ONPAGE_CONTACT_TABLE + "("
                        + ONPAGE_CONTACT_NAME + ","
                        + ONPAGE_CONTACT_OPID + ","
                        + ONPAGE_CONTACT_UID + ","
                        + ONPAGE_CONTACT_TYPE + ","
                        + CRYPTO
                        + ") VALUES (?,?,?,?,?);"
                );
                for (OnPageContact contact : onPageContacts) {
                    stmt.clearBindings();
                    stmt.bindString(1, CryptoUtils.encryptMsg(contact.getDisplayName()));
                    stmt.bindString(2, contact.getOPID());
                    stmt.bindString(3, contact.getUID());
                    stmt.bindLong(4, contact.getType());
                    stmt.bindLong(5, 1);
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
     * Stores the same form as saveAll for a single row, without a transaction. A null contact
     * throws inside the try and is only logged, without the exception.
     */
    public void save(OnPageContact contact) {
        try {
            ContentValues values = new ContentValues();
            values.put(OnPageContactDao.ONPAGE_CONTACT_NAME, CryptoUtils.encryptMsg(contact.getDisplayName()));
            values.put(OnPageContactDao.CRYPTO, 1);
            values.put(OnPageContactDao.ONPAGE_CONTACT_OPID, contact.getOPID());
            values.put(OnPageContactDao.ONPAGE_CONTACT_UID, contact.getUID());
            values.put(OnPageContactDao.ONPAGE_CONTACT_TYPE, contact.getType());

            _db.replace(ONPAGE_CONTACT_TABLE, null, values);
        } catch (Exception e) {
            AppLog.e(TAG, "addContact failed ");
        }
    }


    public List<OnPageContact> getAllContacts() {
        return getContacts(null, null);
    }

    /**
     * Selects rows whose type is not 1; the text argument "1" equals integer 1 because the column
     * has integer affinity. Rows with a NULL type are left out, since NULL != 1 is not true in
     * SQL.
     */
    public List<OnPageContact> getAllServerContacts() {
        String whereClause = ONPAGE_CONTACT_TYPE + "!=?";
        String[] args = new String[1];
        args[0] = Integer.toString(1);
        return getContacts(whereClause, args);
    }

    /**
     * Selects rows with type 1, the complement of getAllServerContacts apart from rows with a NULL
     * type.
     */
    public List<OnPageContact> getAllPhoneContacts() {
        String whereClause = ONPAGE_CONTACT_TYPE + "=?";
        String[] args = new String[1];
        args[0] = Integer.toString(1);
        return getContacts(whereClause, args);
    }

    public List<OnPageContact> getOnlyUserContacts() {
        String whereClause = ONPAGE_CONTACT_TYPE + "=?";
        String[] args = new String[1];
        args[0] = Integer.toString(2);
        return getContacts(whereClause, args);
    }


    public void deleteAll() {
        delete(null, null);
    }

    public void deleteAllPhoneContacts() {
        String whereClause = ONPAGE_CONTACT_TYPE + "=?";
        String[] args = new String[1];
        args[0] = Integer.toString(1);
        delete(whereClause, args);
    }

    /**
     * Matches on UID and type, not OPID, so all rows sharing that UID and type are removed. A null
     * contact does nothing.
     */
    public void deleteContact(OnPageContact actualContact) {
        if (actualContact != null) {
            String whereClause = ONPAGE_CONTACT_UID + "=? AND " + ONPAGE_CONTACT_TYPE + "=?";
            String[] args = new String[2];
            args[0] = actualContact.getUID();
            args[1] = Integer.toString(actualContact.getType());
            delete(whereClause, args);
        }
    }


    /**
     * OPID is unique, so at most one row matches, though contact is reassigned on each loop pass
     * and the last row would win. Returns null when no row matches or the query fails before a row
     * is read.
     */
    public OnPageContact get(String opId) {

        OnPageContact contact = null;
        Cursor cursor = null;

        try {
            String table = ONPAGE_CONTACT_TABLE;

            String selection = ONPAGE_CONTACT_OPID + "=?";
            String[] selectionArgs = {opId};

            String groupBy = null;
            String having = null;
            String orderBy = null;
            cursor =
                    _db.query(table, null, selection, selectionArgs, groupBy, having, orderBy);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        contact = new OnPageContact();
                        boolean isCrypto = cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1;

                        if (isCrypto) {

                            String decryptedName = "";

                            try {
                                decryptedName = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(ONPAGE_CONTACT_NAME)));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            contact.setDisplayName(decryptedName);

                        } else {
                            contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ONPAGE_CONTACT_NAME)));
                        }

                        contact.setOPID(cursor.getString(cursor.getColumnIndex(ONPAGE_CONTACT_OPID)));
                        contact.setType(cursor.getInt(cursor.getColumnIndex(ONPAGE_CONTACT_TYPE)));
                        contact.setUID(cursor.getString(cursor.getColumnIndex(ONPAGE_CONTACT_UID)));

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLog.e(TAG, "getContacts failed ");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contact;
    }


    /**
     * Shared reader for the public list methods. A null selection returns all rows, highest index
     * first. Never returns null: on an error, the rows already read are kept and the error is
     * logged without the exception.
     */
    private List<OnPageContact> getContacts(String selection, String[] selectionArguments) {
        List<OnPageContact> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            String table = ONPAGE_CONTACT_TABLE;

            String groupBy = null;
            String having = null;
            String orderBy = ONPAGE_CONTACT_INDEX + " DESC";
            cursor =
                    _db.query(table, null, selection, selectionArguments, groupBy, having, orderBy);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        OnPageContact contact = new OnPageContact();

                        // Rows flagged 1 are decrypted. If decryption throws, the name becomes an
                        // empty string rather than the stored ciphertext, and the row is still
                        // returned.
                        boolean isCrypto = cursor.getShort(cursor.getColumnIndex(CRYPTO)) == 1;

                        if (isCrypto) {

                            String decryptedName = "";

                            try {
                                decryptedName = CryptoUtils.decryptMsg(cursor.getString(cursor.getColumnIndex(ONPAGE_CONTACT_NAME)));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            contact.setDisplayName(decryptedName);

                        } else {
                            // Unflagged rows, such as those present when the crypto column was
                            // added, are returned with the name exactly as stored.
                            contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ONPAGE_CONTACT_NAME)));
                        }

                        contact.setOPID(cursor.getString(cursor.getColumnIndex(ONPAGE_CONTACT_OPID)));
                        contact.setType(cursor.getInt(cursor.getColumnIndex(ONPAGE_CONTACT_TYPE)));
                        contact.setUID(cursor.getString(cursor.getColumnIndex(ONPAGE_CONTACT_UID)));

                        contacts.add(contact);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLog.e(TAG, "getContacts failed ");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contacts;
    }

    /**
     * Each call runs in its own transaction. If the delete fails, the error is logged and
     * setTransactionSuccessful is skipped, so endTransaction rolls it back and the table stays as
     * it was.
     */
    private void delete(String selection, String[] selectionArgs) {
        _db.beginTransaction();
        try {
            _db.delete(OnPageContactDao.ONPAGE_CONTACT_TABLE, selection, selectionArgs);
            _db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.e(TAG, "Error deleting from the table", e);
        } finally {
            _db.endTransaction();
        }
    }
}
