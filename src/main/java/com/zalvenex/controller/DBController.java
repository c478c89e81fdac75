/*
 * Opens the app's SQLite database through SQLiteOpenHelper and hands out data-access objects, all
 * wrapping one writable database object. The constructor opens the database at once. This makes
 * the platform call onCreate for a new file, or onUpgrade when dbVersion is higher than the stored
 * version, before any DAO is built. Table creation, migration and reset are delegated to the DAO
 * classes' static createTable and upgradeTable methods and their instance reset methods.
 */
package com.zalvenex.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvenex.dao.AttachmentDao;
import com.zalvenex.dao.ChatDraftAttachmentDao;
import com.zalvenex.dao.ChatDraftDao;
import com.zalvenex.dao.InMessagesDao;
import com.zalvenex.dao.MessageStatusDao;
import com.zalvenex.dao.OfflineMessageStatusDao;
import com.zalvenex.dao.OldRepliesDao;
import com.zalvenex.dao.OnPageContactDao;
import com.zalvenex.dao.OutMessagesDao;
import com.zalvenex.dao.ResponsesDao;
import com.zalvenex.dao.SettingsDao;

public class DBController extends SQLiteOpenHelper
{
	private SettingsDao settingsDao;
	private InMessagesDao inMessagesDao;
	private OutMessagesDao outMessagesDao;
	private MessageStatusDao messageStatusDao;
	private OfflineMessageStatusDao offlineMessageStatusDao;
	private OnPageContactDao onPageContactDao;
	private ResponsesDao responseDao;
	private AttachmentDao attachmentDao;
	private OldRepliesDao oldRepliesDao;
	private ChatDraftDao m_chatDraftDao;
	private ChatDraftAttachmentDao m_chatDraftAttachmentDao;

	public DBController(Context context, String dbName, int dbVersion)
	{
		super(context, dbName, null, dbVersion);

		// getWritableDatabase creates or upgrades the schema now, so the tables exist before the
		// DAOs below receive the database.
		final SQLiteDatabase database = getWritableDatabase();
		settingsDao = new SettingsDao(database);
		inMessagesDao = new InMessagesDao(database);
		outMessagesDao = new OutMessagesDao(database);
		messageStatusDao = new MessageStatusDao(database);
		offlineMessageStatusDao = new OfflineMessageStatusDao(database);
		onPageContactDao = new OnPageContactDao(database);
		responseDao = new ResponsesDao(database);
		attachmentDao = new AttachmentDao(database);
		oldRepliesDao = new OldRepliesDao(database);
		m_chatDraftDao = new ChatDraftDao(database);
		// Every DAO wraps this same database object.
		m_chatDraftAttachmentDao = new ChatDraftAttachmentDao( database );
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Runs only when the database file is first created, inside the transaction
		// SQLiteOpenHelper opens for that step.
		SettingsDao.createTable(database);
		InMessagesDao.createTable(database);
		OutMessagesDao.createTable(database);
		MessageStatusDao.createTable(database);
		OfflineMessageStatusDao.createTable(database);
		OnPageContactDao.createTable(database);
		ResponsesDao.createTable(database);
		AttachmentDao.createTable(database);
		ChatDraftDao.createTable(database);
		ChatDraftAttachmentDao.createTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Each DAO receives the old and new version and decides its own migration steps; they run
		// in this order within one call.
		SettingsDao.upgradeTable(database, oldVersion, newVersion);
		InMessagesDao.upgradeTable(database, oldVersion, newVersion);
		OutMessagesDao.upgradeTable(database, oldVersion, newVersion);
		MessageStatusDao.upgradeTable(database, oldVersion, newVersion);
		OfflineMessageStatusDao.upgradeTable(database, oldVersion, newVersion);
		OnPageContactDao.upgradeTable(database, oldVersion, newVersion);
		ResponsesDao.upgradeTable(database, oldVersion, newVersion);
		AttachmentDao.upgradeTable(database, oldVersion, newVersion);
		ChatDraftDao.upgradeTable(database, oldVersion, newVersion);
		ChatDraftAttachmentDao.upgradeTable(database,oldVersion,newVersion);
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// Operations

	public void resetAll()
	{
		// Each DAO decides for itself what its reset removes; all of them act on the shared
		// database.
		settingsDao.reset();
		inMessagesDao.reset();
		outMessagesDao.reset();
		messageStatusDao.reset();
		offlineMessageStatusDao.reset();
		onPageContactDao.reset();
		responseDao.reset();
		attachmentDao.reset();
		m_chatDraftDao.reset();
		m_chatDraftAttachmentDao.reset();
	}

	public SettingsDao getSettingsDao()
	{
		return settingsDao;
	}

	public InMessagesDao getInMessagesDao()
	{
		return inMessagesDao;
	}

	public OutMessagesDao getOutMessagesDao()
	{
		return outMessagesDao;
	}

	public MessageStatusDao getMessageStatusDao()
	{
		return messageStatusDao;
	}

	public OfflineMessageStatusDao getOfflineMessageStatusDao(){return offlineMessageStatusDao;}

	public OnPageContactDao getOnPageContactDao()
	{
		return onPageContactDao;
	}

	public ResponsesDao getResponseDao(){return responseDao; }

	public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

	public OldRepliesDao getOldRepliesDao(){return oldRepliesDao; }

	public ChatDraftDao getChatDraftDao()
	{
		return m_chatDraftDao;
	}

	public ChatDraftAttachmentDao getChatDraftAttachmentDao()
	{
		return m_chatDraftAttachmentDao;
	}

	/**
	 * Resets only the incoming-message DAO and leaves the other tables untouched.
	 */
	public void resetAllMessageIn()
	{
		inMessagesDao.reset();
	}
}
