/*
 * Keeps the app's settings as named columns of a single SQLite row whose index is 1, and exposes
 * one getter and one setter per setting. The static createTable and upgradeTable build the table
 * or add the missing columns, and insertInitialSettings fills the row with defaults; the instance
 * methods then read or write that row through the database handed to the constructor. Each typed
 * getter runs its own query and falls back to an empty string, zero or false when the row is
 * absent or an error occurs. The setters update the row in place and only log failures, so callers
 * never see an exception from them.
 */
package com.zalvenex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalvenex.Config;
import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.model.Tone;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.DeviceUtils;
import es.dratafen.skeleton.util.FileUtils;
import es.dratafen.skeleton.util.GeneralUtils;

/**
 * Every accessor targets the row with settings_index 1, so the class treats the table as holding
 * exactly one record.
 */
public class SettingsDao {

    private static final String TAG = "SettingsDao";

    /**
     * Database handle shared by all instance reads and writes; it is held, not opened or closed,
     * here.
     */
    private SQLiteDatabase _db;

    /* User settings table */
    protected static final String SETTINGS_TABLE = "settings";

    /* Columns */
    protected static final String SETTINGS_INDEX = "settings_index";
    /**
     * The constants hold the real column names on disk, which do not always match the constant
     * names; upgradeTable only adds columns, so changing any of these strings would leave existing
     * tables without the renamed column.
     */
    protected static final String SETTINGS_USER_NAME = "settings_user_name";
    protected static final String SETTINGS_PASSWORD = "settings_password";
    protected static final String SETTINGS_WELCOME_SENT = "settings_welcome_sent";
    protected static final String SETTINGS_IS_PUSH_REGISTERED = "settings_is_registered";
    protected static final String SETTINGS_PUSH_REGISTRATION_ID = "settings_c2dm_token";
    protected static final String SETTINGS_DEVICE_ID = "settings_device_id";
    protected static final String SETTINGS_PAGE_TONE_ID = "settings_push_sound";
    protected static final String SETTINGS_MESSAGE_TONE_ID = "settings_message_tone_id";
    protected static final String SETTINGS_MESSAGES_MODE = "settings_messages_mode";
    protected static final String SETTINGS_PAGE_TONE_NAME = "settings_push_sound_name";
    protected static final String SETTINGS_MESSAGE_TONE_NAME = "settings_message_tone_name";
    protected static final String SETTINGS_TONE_MAX_REMINDER = "settings_tone_max_reminder";
    protected static final String SETTINGS_TONE_VOLUME = "settings_push_sound_volume";
    protected static final String SETTINGS_TONE_PROFILE = "settings_sound_profile";
    protected static final String SETTINGS_TONE_REMINDER_TIME = "settings_sound_reminder";
    protected static final String SETTINGS_POLLER_TIME = "settings_puller_time";
    protected static final String SETTINGS_CONTACTS_REVISION = "settings_contacts_revision";
    protected static final String SETTINGS_POLLER_REVISION = "settings_poller_revision";
    protected static final String CRYPTO = "settings_crypto";

    protected static final String SETTINGS_FILE_LOG_ENABLED = "settings_log_file_enabled";
    protected static final String SETTINGS_NOTIFICATIONS_ENABLED = "settings_notifications_enabled";
    protected static final String SETTINGS_GCM_MIGRATED = "settings_gcm_migrated";
    protected static final String SETTINGS_ALARM_HIGH_DURATION = "settings_alarm_high_duration";
    protected static final String SETTINGS_ALARM_LOW_DURATION = "settings_alarm_low_duration";

    /**
     * Full schema for a fresh install: it already contains every column that upgradeTable would
     * add step by step, so a new database needs no upgrade pass.
     */
    private static final String SETTINGS_CREATE = "create table " + SETTINGS_TABLE +
            " (" +
            SETTINGS_INDEX
            + " integer primary key, " +
            SETTINGS_USER_NAME
            + " varchar(50), " +
            SETTINGS_PASSWORD
            + " varchar(50), " +
            SETTINGS_WELCOME_SENT
            + " integer, " +
            SETTINGS_IS_PUSH_REGISTERED
            + " integer, " +
            SETTINGS_PUSH_REGISTRATION_ID
            + " varchar(150), " +
            SETTINGS_DEVICE_ID
            + " varchar(50), " +
            SETTINGS_PAGE_TONE_ID
            + " integer, " +
            SETTINGS_PAGE_TONE_NAME
            + " varchar(150), " +
            SETTINGS_MESSAGE_TONE_ID
            + " integer, " +
            SETTINGS_MESSAGE_TONE_NAME
            + " varchar(150), " +
            SETTINGS_TONE_MAX_REMINDER
            + " integer, " +
            SETTINGS_TONE_VOLUME
            + " integer, " +
            SETTINGS_TONE_PROFILE
            + " integer, " +
            SETTINGS_TONE_REMINDER_TIME
            + " integer, " +
            SETTINGS_POLLER_TIME
            + " integer, " +
            SETTINGS_CONTACTS_REVISION
            + " varchar(150), " +
            SETTINGS_POLLER_REVISION
            + " varchar(150), " +
            SETTINGS_ALARM_HIGH_DURATION
            + " integer, " +
            SETTINGS_ALARM_LOW_DURATION
            + " integer, " +
            SETTINGS_GCM_MIGRATED
            + " integer, " +
            SETTINGS_FILE_LOG_ENABLED + " integer," +
            SETTINGS_NOTIFICATIONS_ENABLED + " integer, " +
            SETTINGS_MESSAGES_MODE + " varchar(8), " +
            CRYPTO
            + " bool default 0"+
            ");";

    /**
     * The database must already contain the settings table, via createTable or upgradeTable,
     * before any accessor is used.
     */
    public SettingsDao(SQLiteDatabase db) {
        _db = db;
    }

    /**
     * Creates the table and seeds its single row.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            // Any failure here, including from the seeding, is logged and swallowed, so the caller
            // gets no signal that the table is missing.
            db.execSQL(SETTINGS_CREATE);
            // Seeding right after creation lets the getters find row 1 from the first use.
            insertInitialSettings(db);
            AppLog.d(TAG, "table created");
        } catch (Exception ex) {
            AppLog.e(TAG, "Error creating the table", ex);
        }
    }

    /**
     * Applies each schema step whose range lies between oldVersion and newVersion; the checks use
     * <= on the old side, so a jump runs every step in order, e.g. old 3 and new 6 runs the 4, 5
     * and 6 blocks, while old 5 and new 6 runs only the 6 block.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // we use transaction to ensure that all the ALTER statements are executed.
        db.beginTransaction();
        try {
            // Step to version 4: adds the page tone name and contacts revision columns and writes
            // the current device UUID into the device id of every row.
            if ((oldVersion <= 3) && (newVersion >= 4)) {
                // Read before the ALTERs so the same value is written by the UPDATE below.
                String oldDeviceId = DeviceUtils.getDeviceUUID(OnPageApp.getAppContext());
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_PAGE_TONE_NAME + " VARCHAR(150)" + " DEFAULT " + "''");
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_CONTACTS_REVISION + " VARCHAR(150)" + " DEFAULT " + "'0'");
                db.execSQL("UPDATE " + SETTINGS_TABLE + " SET " + SETTINGS_DEVICE_ID + "='" + oldDeviceId + "'");
            }
            // Step to version 5 adds seven columns; their DEFAULT clauses give the existing row
            // values such as 10000 for both alarm durations and 3 for the reminder maximum.
            if ((oldVersion <= 4) && (newVersion >= 5)) {
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_POLLER_REVISION + " VARCHAR(150)" + " DEFAULT " + "'0'");
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_MESSAGE_TONE_ID + " INTEGER DEFAULT 9");
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_TONE_MAX_REMINDER + " INTEGER DEFAULT 3");
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_MESSAGE_TONE_NAME + " VARCHAR(150)" + " DEFAULT " + "''");
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_ALARM_HIGH_DURATION + " INTEGER DEFAULT 10000");
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_ALARM_LOW_DURATION + " INTEGER DEFAULT 10000");
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_FILE_LOG_ENABLED + " INTEGER DEFAULT 0");
            }
            // Step to version 6 resets the contacts revision to '0' on every row.
            if ((oldVersion <= 5) && (newVersion >= 6)) {
                db.execSQL("UPDATE " + SETTINGS_TABLE + " SET " + SETTINGS_CONTACTS_REVISION + "='0'");
            }
            // Step to version 7: the new column defaults to 0 for an existing install, whereas
            // insertInitialSettings writes 1 for a fresh one.
            if ((oldVersion <= 6) && (newVersion >= 7)) {
                db.execSQL("ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_GCM_MIGRATED + " INTEGER DEFAULT 0");
            }
            // Step to version 8: notifications start enabled (1) for an existing row.
            if ((oldVersion <= 7) && (newVersion >= 8)) {
                db.execSQL("ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_NOTIFICATIONS_ENABLED + " INTEGER DEFAULT 1");
            }
            // Step to version 9: the default mode is the localized chat-mode string read from the
            // app resources at upgrade time.
            if ((oldVersion <= 8) && (newVersion >= 9)) {
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + SETTINGS_MESSAGES_MODE + " VARCHAR(8)" + " DEFAULT " + "'"+OnPageApp.getAppContext().getString(R.string.messages_mode_chat)+"'");
            }

            // Step to version 11 adds the flag column with default 0.
            if ((oldVersion <= 10) && (newVersion >= 11)) {
                db.execSQL(
                        "ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN " + CRYPTO + " BOOL" + " DEFAULT 0" );
            }

            AppLog.d(TAG, "Table upgrade completed from old: " + oldVersion + " to: " + newVersion);
            // Marks the transaction to commit; without it endTransaction rolls back every ALTER
            // and UPDATE made above.
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            AppLog.e(TAG, "Error upgrading the table", ex);
            // Rethrown after logging so the caller sees the failed upgrade, unlike createTable.
            throw ex;
        } finally {
            // Always ends the transaction, committing only if setTransactionSuccessful was
            // reached.
            db.endTransaction();
        }
    }

    /**
     * Returns true only for the nine columns declared as varchar in the schema and false for every
     * integer or bool column.
     */
    private boolean verifyEncryptedColumn(String columnName){
        return SETTINGS_USER_NAME.equals(columnName) || SETTINGS_PASSWORD.equals(columnName)
                || SETTINGS_PUSH_REGISTRATION_ID.equals(columnName) || SETTINGS_DEVICE_ID.equals(columnName)
                || SETTINGS_PAGE_TONE_NAME.equals(columnName) || SETTINGS_MESSAGE_TONE_NAME.equals(columnName)
                || SETTINGS_CONTACTS_REVISION.equals(columnName) || SETTINGS_POLLER_REVISION.equals(columnName)
                || SETTINGS_MESSAGES_MODE.equals(columnName);
    }

    /**
     * Reads one text column of row 1; returns "" when no single row matches or any exception is
     * thrown, and may return null when the stored value is NULL.
     */
    private String getStringValue(String columnName) {
        String value = "";
        Cursor cursor = null;
        try {
            // The selection fixes the lookup to the single settings row.
            String selection = SETTINGS_INDEX + "=1";
            cursor = _db.query(SETTINGS_TABLE, null, selection, null, null, null, null);
            if (cursor != null) {
                // Requires exactly one matching row; with none the default "" is kept.
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    value = cursor.getString(cursor.getColumnIndex(columnName));
                }
            }
        } catch (Exception ex) {
            // Errors, for example a column name the table lacks, are logged and the default is
            // returned instead.
            AppLog.e(TAG, "Error getting info from the table", ex);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Same lookup as getStringValue but returns 0 for a missing row, an error, or a stored NULL,
     * which getInt reads as 0.
     */
    private int getIntValue(String columnName) {
        int value = 0;
        Cursor cursor = null;
        try {
            String selection = SETTINGS_INDEX + "=1";
            cursor = _db.query(SETTINGS_TABLE, null, selection, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getCount() == 1) {

                    value = cursor.getInt(cursor.getColumnIndex(columnName));
                }
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Error getting info from the table", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Maps the stored integer to a boolean: only 1 becomes true, so 0, 2 or NULL all read as
     * false, as does a missing row or an error.
     */
    private boolean getBoolValue(String columnName) {
        boolean value = false;
        Cursor cursor = null;
        try {
            final String selection = SETTINGS_INDEX + "=1";
            cursor = _db.query(SETTINGS_TABLE, null, selection, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    int dbValue = cursor.getInt(cursor.getColumnIndex(columnName));
                    if (dbValue == 1) {
                        value = true;
                    } else {
                        value = false;
                    }

                }
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Error getting info from the table", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Writes one integer column of row 1 in place.
     */
    private void saveIntValue(int value, String columnName) {
        try {
            ContentValues values = new ContentValues();
            values.put(columnName, value);
            final String where = SETTINGS_INDEX + "=1";
            // If row 1 does not exist, update changes nothing and no error is raised, so the value
            // is silently lost.
            _db.update(SETTINGS_TABLE, values, where, null);
        } catch (Exception ex) {
            // Failures are logged without the exception object and never reach the caller.
            AppLog.e(TAG, "Error saving in the table");
        }
    }

    /**
     * Same in-place update for a text column; a null value stores SQL NULL, which getStringValue
     * may then return as null.
     */
    private void saveStringValue(String value, String columnName) {
        try {
            ContentValues values = new ContentValues();
            values.put(columnName, value);
            final String where = SETTINGS_INDEX + "=1";
            _db.update(SETTINGS_TABLE, values, where, null);
        } catch (Exception ex) {
            AppLog.e(TAG, "Error saving in the table");
        }
    }

    /**
     * Stores true as 1 and false as 0, the only encoding getBoolValue reads back as true.
     */
    private void saveBoolValue(boolean value, String columnName) {
        try {
            ContentValues values = new ContentValues();
            int dbValue = 0;
            if (value) {
                dbValue = 1;
            }
            values.put(columnName, dbValue);
            final String where = SETTINGS_INDEX + "=1";
            _db.update(SETTINGS_TABLE, values, where, null);
        } catch (Exception ex) {
            AppLog.e(TAG, "Error saving in the table");
        }
    }

    /**
     * Writes the default row with index 1, used both on first creation and by reset.
     */
    private static void insertInitialSettings(SQLiteDatabase db) {
        try {
            ContentValues values = new ContentValues();
            // Fixing the index at 1 matches the selection every getter and setter uses.
            values.put(SETTINGS_INDEX, 1);
            values.put(SETTINGS_WELCOME_SENT, 0);
            values.put(SETTINGS_IS_PUSH_REGISTERED, 0);
            values.put(SETTINGS_TONE_VOLUME, Config.DEFAULT_TONE_VOLUME);
            values.put(SETTINGS_TONE_PROFILE, Config.DEFAULT_TONE_PROFILE);
            values.put(SETTINGS_TONE_REMINDER_TIME, Config.DEFAULT_TONE_REMINDER_TIME);
            values.put(SETTINGS_POLLER_TIME, Config.DEFAULT_POLLER_TIME);
            values.put(SETTINGS_PAGE_TONE_ID, Config.DEFAULT_TONE_HIGH_PRIORITY);
            values.put(SETTINGS_MESSAGE_TONE_ID, Config.DEFAULT_TONE_LOW_PRIORITY);
            values.put(SETTINGS_TONE_MAX_REMINDER, Config.DEFAULT_TONE_MAX_REMINDER);
            values.put(SETTINGS_ALARM_HIGH_DURATION, Config.DEFAULT_ALARM_HIGH_TIME);
            values.put(SETTINGS_ALARM_LOW_DURATION, Config.DEFAULT_ALARM_LOW_TIME);
            // disabled by default
            values.put(SETTINGS_FILE_LOG_ENABLED, 0);
            // enabled by default
            values.put(SETTINGS_NOTIFICATIONS_ENABLED, 1);
            // gcm migration completed by default, except for existing installation
            values.put(SETTINGS_GCM_MIGRATED, 1);
            // empty values by default
            values.put(SETTINGS_USER_NAME, "");
            values.put(SETTINGS_PASSWORD, "");
            values.put(SETTINGS_PUSH_REGISTRATION_ID, "");
            values.put(SETTINGS_PAGE_TONE_NAME, "");
            values.put(SETTINGS_MESSAGE_TONE_NAME, "");
            // A fresh device id is taken from the device UUID at seeding time.
            values.put(SETTINGS_DEVICE_ID, DeviceUtils.getDeviceUUID(OnPageApp.getAppContext()));
            values.put(SETTINGS_CONTACTS_REVISION, Config.DEFAULT_CONTACTS_REVISION);
            values.put(SETTINGS_POLLER_REVISION, Config.DEFAULT_POLLER_REVISION);
            values.put(SETTINGS_MESSAGES_MODE, OnPageApp.getAppContext().getString(R.string.messages_mode_chat));
            // replace deletes any existing row 1 and inserts this one, so every setting returns to
            // its default; the crypto column, not set here, falls back to its schema default of 0.
            db.replace(SETTINGS_TABLE, null, values);
        } catch (Exception ex) {
            // A failure leaves the table without a usable row 1, after which the getters return
            // their empty defaults.
            AppLog.e(TAG, "Error saving in the table");
        }
    }

    /**
     * Restores all settings to defaults, including clearing the stored user name and password,
     * then stops file logging and removes the two personal tone files from internal storage.
     */
    public void reset() {
        insertInitialSettings(_db);
        // Stopping the file log matches the file log flag, which the reseeded row sets to 0.
        AppLog.stopFileLog();
        FileUtils.deleteFromInternalStorage(OnPageApp.getAppContext(), Tone.PERSONAL_PAGE_TONE_FILENAME);
        FileUtils.deleteFromInternalStorage(OnPageApp.getAppContext(),
                Tone.PERSONAL_MESSAGE_TONE_FILENAME);
    }

    /**
     * The getters and setters below each pass one fixed column name to the typed helpers above and
     * inherit their defaults on missing rows or errors.
     */
    public int getToneMaxReminder() {
        return getIntValue(SETTINGS_TONE_MAX_REMINDER);
    }

    public void setToneMaxReminder(int value) {
        saveIntValue(value, SETTINGS_TONE_MAX_REMINDER);
    }

    public int getPageToneId() {
        return getIntValue(SETTINGS_PAGE_TONE_ID);
    }

    public void setPageToneId(int value) {
        saveIntValue(value, SETTINGS_PAGE_TONE_ID);
    }

    public int getMessageToneId() {
        return getIntValue(SETTINGS_MESSAGE_TONE_ID);
    }

    public void setMessageToneId(int value) {
        saveIntValue(value, SETTINGS_MESSAGE_TONE_ID);
    }

    public String getPageToneName() {
        return getStringValue(SETTINGS_PAGE_TONE_NAME);
    }

    public void setPageToneName(String value) {
        saveStringValue(value, SETTINGS_PAGE_TONE_NAME);
    }

    public String getMessageToneName() {
        return getStringValue(SETTINGS_MESSAGE_TONE_NAME);
    }

    public void setMessageToneName(String value) {
        saveStringValue(value, SETTINGS_MESSAGE_TONE_NAME);
    }

    public String getUsername() {
        return getStringValue(SETTINGS_USER_NAME);
    }

    public void setUsername(String value) {
        saveStringValue(value, SETTINGS_USER_NAME);
    }

    public String getPassword() {
        return getStringValue(SETTINGS_PASSWORD);
    }

    public void setPassword(String value) {
        saveStringValue(value, SETTINGS_PASSWORD);
    }

    public boolean isWelcomeSent() {
        return getBoolValue(SETTINGS_WELCOME_SENT);
    }

    public void setWelcomeSent(boolean value) {
        saveBoolValue(value, SETTINGS_WELCOME_SENT);
    }

    public boolean isPushRegistered() {
        return getBoolValue(SETTINGS_IS_PUSH_REGISTERED);
    }

    public void setPushRegistered(boolean value) {
        saveBoolValue(value, SETTINGS_IS_PUSH_REGISTERED);
    }

    /**
     * Holds the UUID written at seeding or by the version 4 upgrade unless replaced through
     * setDeviceId.
     */
    public String getDeviceId() {
        return getStringValue(SETTINGS_DEVICE_ID);
    }

    public void setDeviceId(String value) {
        saveStringValue(value, SETTINGS_DEVICE_ID);
    }


    public String getMessagesMode() {
        return getStringValue(SETTINGS_MESSAGES_MODE);
    }

    public void setMessagesMode(String value) {
        saveStringValue(value, SETTINGS_MESSAGES_MODE);
    }

    public int getPollerTime() {
        return getIntValue(SETTINGS_POLLER_TIME);
    }

    public void setPollerTime(int value) {
        saveIntValue(value, SETTINGS_POLLER_TIME);
    }

    public String getContactsRevision() {
        return getStringValue(SETTINGS_CONTACTS_REVISION);
    }

    public void setContactsRevision(String value) {
        saveStringValue(value, SETTINGS_CONTACTS_REVISION);
    }

    public String getPushRegistrationId() {
        return getStringValue(SETTINGS_PUSH_REGISTRATION_ID);
    }

    public void setPushRegistrationId(String value) {
        saveStringValue(value, SETTINGS_PUSH_REGISTRATION_ID);
    }

    public int getToneVolume() {
        return getIntValue(SETTINGS_TONE_VOLUME);
    }

    public void setToneVolume(int value) {
        saveIntValue(value, SETTINGS_TONE_VOLUME);
    }

    public int getToneProfile() {
        return getIntValue(SETTINGS_TONE_PROFILE);
    }

    public void setToneProfile(int value) {
        saveIntValue(value, SETTINGS_TONE_PROFILE);
    }

    public int getToneReminder() {
        return getIntValue(SETTINGS_TONE_REMINDER_TIME);
    }

    public void setToneReminder(int value) {
        saveIntValue(value, SETTINGS_TONE_REMINDER_TIME);
    }

    /**
     * True only when both the stored user name and password are neither null nor empty; each is
     * read with its own query, and reset clears both to "" so a reset user reads as logged out.
     */
    public boolean isUserLoggedIn() {
        return !GeneralUtils.isNullOrEmpty(getUsername()) &&
                !GeneralUtils.isNullOrEmpty(getPassword());
    }

    public String getPollerRevision() {
        return getStringValue(SETTINGS_POLLER_REVISION);
    }

    public void setPollerRevision(String value) {
        saveStringValue(value, SETTINGS_POLLER_REVISION);
    }

    public int getAlarmHighDuration() {
        return getIntValue(SETTINGS_ALARM_HIGH_DURATION);
    }

    public void setAlarmHighDuration(int value) {
        saveIntValue(value, SETTINGS_ALARM_HIGH_DURATION);
    }

    public int getAlarmLowDuration() {
        return getIntValue(SETTINGS_ALARM_LOW_DURATION);
    }

    public void setAlarmLowDuration(int value) {
        saveIntValue(value, SETTINGS_ALARM_LOW_DURATION);
    }

    public boolean isFileLogEnabled() {
        return getBoolValue(SETTINGS_FILE_LOG_ENABLED);
    }

    public void setFileLogEnabled(boolean value) {
        saveBoolValue(value, SETTINGS_FILE_LOG_ENABLED);
    }

    /**
     * Stores 1 or 0 in the notifications column read back by isNotificationsEnabled.
     */
    public void setNottificationsEnabled(boolean value) {
        saveBoolValue(value, SETTINGS_NOTIFICATIONS_ENABLED);
    }

    public boolean isNotificationsEnabled() {
        return getBoolValue(SETTINGS_NOTIFICATIONS_ENABLED);
    }

    /**
     * Reads 1 for fresh installs and 0 for upgraded ones until setGCMMigrated(true) is called.
     */
    public boolean isGCMMigrated() {
        return getBoolValue(SETTINGS_GCM_MIGRATED);
    }

    public void setGCMMigrated(boolean value) {
        saveBoolValue(value, SETTINGS_GCM_MIGRATED);
    }
}
