/*
 * Provides one shared object through which the app reads and writes its local data. It wraps a
 * DBController that the private constructor builds once, and most methods forward to one of that
 * controller's DAOs for settings, messages, statuses, contacts, predefined responses, attachments
 * or chat drafts. The methods that do more combine several DAOs. Deleting a message also removes
 * its attachment files and rows, and for outgoing messages its statuses. Reply and conversation
 * lists join incoming, outgoing and old-reply rows and sort them oldest first, while the subject
 * list merges incoming and outgoing subjects per ID, flags drafts and sorts newest first.
 */
package com.zalvenex.controller;

import com.zalvenex.Config;
import com.zalvenex.OnPageApp;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.ChatDraftMessage;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.OnPageSubject;
import com.zalvenex.model.PredefinedResponse;
import com.zalvenex.ui.activity.utils.AttachmentHelper;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccessController {
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DataAccessController _singleton;
	/**
	 * Built once in the constructor; every read and write in this class goes through it.
	 */
	private DBController _adapter;
	private final String DB_NAME = "onpage.db";
	private final int DB_VERSION = 11;
	
	// Sort order for messages (oldest first)
    private final Comparator<OnPageMessage> ONPAGE_MESSAGE_DATE_COMPARATOR = new Comparator<OnPageMessage>() {
        @Override
        public int compare(OnPageMessage msg1, OnPageMessage msg2) {
            // Sorts ascending by creation time. For example, created-on values 200 and 100 give 1,
            // so the message at 100 comes first. Equal times give 0, and because Collections.sort
            // is stable, tied messages keep the order in which they were added to the list.
            return msg1.getCreatedOn() > msg2.getCreatedOn() ? 1 : msg1.getCreatedOn() < msg2.getCreatedOn() ? -1 : 0;
        }
    };
    
    // Sort order for OnPageSubjects
    private final Comparator<OnPageSubject> ONPAGE_SUBJECT_NAME_COMPARATOR = new Comparator<OnPageSubject>() {
        @Override
        public int compare(OnPageSubject subject1, OnPageSubject subject2) {
            // Sorts alphabetically by subject text with case ignored, so "abc" and "ABC" compare
            // as equal.
            return subject1.getSubject().compareToIgnoreCase(subject2.getSubject());
        }
    };

    private final Comparator<OnPageSubject> ONPAGE_SUBJECT_TIME_COMPARATOR = new Comparator<OnPageSubject>() {
        @Override
        public int compare(OnPageSubject subject1, OnPageSubject subject2) {
            // Sorts in reverse creation order, so the newest subject comes first. For example,
            // created-on values 200 and 100 give -1, which puts the subject at 200 ahead.
            return subject1.getCreatedOn() > subject2.getCreatedOn() ? -1 : subject1.getCreatedOn() < subject2.getCreatedOn() ? 1 : 0;
        }
    };

    public static DataAccessController getInstance() {
        // The first call creates the instance and later calls return that same object.
        if (_singleton == null) {
            _singleton = new DataAccessController();
        }
        return _singleton;
    }

    private DataAccessController() {

    	// The application context must already be available when getInstance is first called,
    	// because the database controller is built here.
    	_adapter = new DBController(OnPageApp.getAppContext(), DB_NAME, DB_VERSION);
    }

    public void resetAll() {
        // The database is reset before the attachments folder is deleted. If the folder delete
        // fails, the error is only logged and the database stays reset.
        _adapter.resetAll();
        try {
            FileUtils.delete(Config.getAttachmentsDir());
        } catch (IOException e) {
            AppLog.e("An error occurred while trying to delete the attachments folder");
        }
    }

    // Settings
    // -----------------------------------------------------------------------------------------------------------------
    // Tone max reminder
    public int getToneMaxReminder() {
        // Like the accessors that follow, this forwards to the settings DAO, which decides how
        // values are stored and what they default to.
        return _adapter.getSettingsDao().getToneMaxReminder();
    }

    public void saveToneMaxReminder(int toneMaxReminder) {
        _adapter.getSettingsDao().setToneMaxReminder(toneMaxReminder);
    }

    // Page tone id
    public int getPageToneId() {
        return _adapter.getSettingsDao().getPageToneId();
    }

    public void savePageToneId(int savedRingtone) {
        _adapter.getSettingsDao().setPageToneId(savedRingtone);
    }

    // Message tone id
    public int getMessageToneId() {
        return _adapter.getSettingsDao().getMessageToneId();
    }

    public void saveMessageToneId(int savedRingtone) {
        _adapter.getSettingsDao().setMessageToneId(savedRingtone);
    }

    // Page tone name
    public String getPageToneName() {
        return _adapter.getSettingsDao().getPageToneName();
    }

    public void savePageToneName(String savedRingtone) {
        _adapter.getSettingsDao().setPageToneName(savedRingtone);
    }

    // Message tone name
    public String getMessageToneName() {
        return _adapter.getSettingsDao().getMessageToneName();
    }

    public void saveMessageToneName(String savedRingtone) {
        _adapter.getSettingsDao().setMessageToneName(savedRingtone);
    }

    // User Account
    public String getUsername() {
        return _adapter.getSettingsDao().getUsername();
    }

    public void saveUsername(String username) {
        _adapter.getSettingsDao().setUsername(username);
    }

    public String getPassword() {
        return _adapter.getSettingsDao().getPassword();
    }

    public void savePassword(String password) {
        _adapter.getSettingsDao().setPassword(password);
    }

    public boolean isWelcomeSent() {
        return _adapter.getSettingsDao().isWelcomeSent();
    }

    public void saveWelcomeSent(boolean welcomeSent) {
        _adapter.getSettingsDao().setWelcomeSent(welcomeSent);
    }

    public boolean isPushRegistered() {
        return _adapter.getSettingsDao().isPushRegistered();
    }

    public void savePushRegistered(boolean registered) {
        _adapter.getSettingsDao().setPushRegistered(registered);
    }

    // Device
    public String getDeviceId() {
        return _adapter.getSettingsDao().getDeviceId();
    }

    public void saveDeviceId(String deviceId) {
        _adapter.getSettingsDao().setDeviceId(deviceId);
    }

    // Messages Mode
    public String getMessagesMode() {
        return _adapter.getSettingsDao().getMessagesMode();
    }

    public void saveMessagesMode(String messagesMode) {
        _adapter.getSettingsDao().setMessagesMode(messagesMode);
    }

    // Poller
    public int getPollerTime() {
        return _adapter.getSettingsDao().getPollerTime();
    }

    public void savePollerTime(int pollerTime) {
        _adapter.getSettingsDao().setPollerTime(pollerTime);
    }

    public String getContactsRevision() {
        return _adapter.getSettingsDao().getContactsRevision();
    }

    public void saveContactsRevision(String revision) {
        _adapter.getSettingsDao().setContactsRevision(revision);
    }

    public String getPushRegistrationId() {
        return _adapter.getSettingsDao().getPushRegistrationId();
    }

    public void savePushRegistrationId(String registrationId) {
        _adapter.getSettingsDao().setPushRegistrationId(registrationId);
    }

    public int getToneVolume() {
        return _adapter.getSettingsDao().getToneVolume();
    }

    public void saveToneVolume(int toneVolume) {
        _adapter.getSettingsDao().setToneVolume(toneVolume);
    }

    //Tone Profile configuration
    public int getToneProfile() {
        return _adapter.getSettingsDao().getToneProfile();
    }

    public void saveToneProfile(int toneProfile) {
        _adapter.getSettingsDao().setToneProfile(toneProfile);
    }

    // Tone reminder configuration
    public int getToneReminder() {
        return _adapter.getSettingsDao().getToneReminder();
    }

    public void saveToneReminder(int toneReminder) {
        _adapter.getSettingsDao().setToneReminder(toneReminder);
    }

    public boolean isUserLoggedIn() {
        // Decided entirely by the settings DAO; this class offers no matching setter.
        return _adapter.getSettingsDao().isUserLoggedIn();
    }

    // Poller revision
    public String getPollerRevision() {
        return _adapter.getSettingsDao().getPollerRevision();
    }

    public void savePollerRevision(String revision) {
        _adapter.getSettingsDao().setPollerRevision(revision);
    }

    public int getAlarmHighDuration() {
        return _adapter.getSettingsDao().getAlarmHighDuration();
    }
    public void saveAlarmHighDuration(int highDuration) {
        _adapter.getSettingsDao().setAlarmHighDuration(highDuration);
    }
    public int getAlarmLowDuration() {
        return _adapter.getSettingsDao().getAlarmLowDuration();
    }
    public void saveAlarmLowDuration(int lowDuration) {
        _adapter.getSettingsDao().setAlarmLowDuration(lowDuration);
    }

    public boolean isFileLogEnabled() {
        return _adapter.getSettingsDao().isFileLogEnabled();
    }

    public void setFileLogEnabled(boolean enabled) {
        _adapter.getSettingsDao().setFileLogEnabled(enabled);
    }

    public boolean isNotificationsEnabled() {
        return _adapter.getSettingsDao().isNotificationsEnabled();
    }

    public void setNotificationsEnabled(boolean enabled) {
        _adapter.getSettingsDao().setNottificationsEnabled(enabled);
    }

    public boolean isGCMMigrated() {
    	return _adapter.getSettingsDao().isGCMMigrated();
    }
    
    public void setGCMMigrated(boolean migrated) {
    	_adapter.getSettingsDao().setGCMMigrated(migrated);
    }
    
	// Incoming Message
    // ------------------------------------------------------------------------------------------------------------------------------------
    // Add a new message
    public void saveIncomingMessage(OnPageMessage newMessage) {
        _adapter.getInMessagesDao().save(newMessage);
    }

    // Retrieve message by Id
    public OnPageMessage getIncomingMessage(String messageId) {
        return _adapter.getInMessagesDao().getById(messageId);
    }

    // Retrieve undeleted message by Id
    public OnPageMessage getIncomingUndeletedMessage(String messageId) {
        return _adapter.getInMessagesDao().getUndeletedMessageById(messageId);
    }
    
    // Retrieve all incoming messages
    public List<OnPageMessage> getAllIncomingMessages() {
        return _adapter.getInMessagesDao().getAll();
    }

    public boolean deleteIncomingMessage(OnPageMessage incomeMessage) {
    	
    	// Deletes the database row first, then the attachment files and rows whatever that result
    	// was. The returned flag reflects only the message row.
    	boolean result = _adapter.getInMessagesDao().delete(incomeMessage);
    	deleteAttachmentsByMessage(incomeMessage);
    	return result;
    }

    // Save a list of incoming messages
    public void saveAllIncomingMessages(List<OnPageMessage> list) {
    	_adapter.getInMessagesDao().saveAll(list);
    }

    /**
     * Builds a reply list from three sources: incoming replies, outgoing replies not already in
     * the list, and old replies. It then sorts the whole list oldest first.
     */
    public List<OnPageMessage> getReplies(String messageId) {
        
    	List<OnPageMessage> replies = _adapter.getInMessagesDao().getReplies(messageId);
    	List<OnPageMessage> outMessages = _adapter.getOutMessagesDao().getReplies(messageId);

    	// Uses OnPageMessage.equals, so a reply present both as incoming and outgoing is kept
    	// once, as the incoming copy.
    	for(OnPageMessage msg : outMessages)
    		if(!replies.contains(msg))
    			replies.add(msg);
    	
    	// Old replies are added without the duplicate check applied to outgoing replies.
    	replies.addAll(_adapter.getOldRepliesDao().getOldReplies(messageId));
    	Collections.sort(replies, ONPAGE_MESSAGE_DATE_COMPARATOR);
    	
        return replies;
    }
    
    /**
     * Works like getReplies, except that only incoming replies come from the undeleted query;
     * outgoing and old replies are not filtered.
     */
    private List<OnPageMessage> getUndeletedReplies(String messageId) {
        
    	List<OnPageMessage> replies = _adapter.getInMessagesDao().getUndeletedReplies(messageId);
    	List<OnPageMessage> outMessages = _adapter.getOutMessagesDao().getReplies(messageId);

    	for(OnPageMessage msg : outMessages)
    		if(!replies.contains(msg))
    			replies.add(msg);
    	
    	replies.addAll(_adapter.getOldRepliesDao().getOldReplies(messageId));
    	Collections.sort(replies, ONPAGE_MESSAGE_DATE_COMPARATOR);
    	
        return replies;
    }

    // Retrieve unread messages
    public List<OnPageMessage> getIncomingUnreadMessages() {
        return _adapter.getInMessagesDao().getUnreadMessages();
    }

    // Delete all messages
    public void deleteAllIncomingMessages() {
        // Clears incoming messages through the adapter's reset method rather than through the
        // in-messages DAO.
        _adapter.resetAllMessageIn();
    }
    


	// Outgoing Message
    // ------------------------------------------------------------------------------------------------------------------------------------
    // Add a new message
    public void saveOutgoingMessage(OnPageMessage newMessage) {
        _adapter.getOutMessagesDao().save(newMessage);
    }

    // Retrieve message by Id
    public OnPageMessage getOutgoingMessage(String messageId) {
        return _adapter.getOutMessagesDao().getById(messageId);
    }


    // Retrieve all messages
    public List<OnPageMessage> getAllOutgoingMessages() {
        return _adapter.getOutMessagesDao().getAll();
    }

    public boolean deleteOutgoingMessage(OnPageMessage outgoMessage) {
    	
    	// Removes things in this order: the message row, its attachment files and rows, then its
    	// delivery statuses. The returned flag reflects only the message row.
    	boolean result = _adapter.getOutMessagesDao().delete(outgoMessage);
    	deleteAttachmentsByMessage(outgoMessage);
    	_adapter.getMessageStatusDao().deleteByMessage(outgoMessage);
    	return result;
    }

    // Reply Status
    // --------------------------------------------------------
    public void saveMessageStatus(MessageStatus status) {
        _adapter.getMessageStatusDao().save(status);
    }

    public void saveAllMessageStatus(List<MessageStatus> list) {
        _adapter.getMessageStatusDao().saveAll(list);
    }

    public List<MessageStatus> getMessageStatus(String messageId, String value) {
    	
    	List<MessageStatus> statusList = 
    			_adapter.getMessageStatusDao().get(messageId, value);
    	// Sorts in place by MessageStatus's natural ordering, so the list the DAO returns must be
    	// mutable.
    	Collections.sort(statusList);
        return statusList;
    }

    // Retrieve the statuses of a message
    public List<MessageStatus> getMessageStatus(String messageId) {
    	
    	List<MessageStatus> statusList = 
    			_adapter.getMessageStatusDao().get(messageId);
    	// Same in-place natural-order sort as the overload that filters by value.
    	Collections.sort(statusList);
        return statusList;
    }

    // Process Contacts
    // ------------------------------------------------------------------------------------------------------------------------------------
    public void saveAllContacts(List<OnPageContact> list) {
        _adapter.getOnPageContactDao().saveAll(list);
    }
    
    public List<OnPageContact> getAllContacts() {
        return _adapter.getOnPageContactDao().getAllContacts();
    }

    // Retrieve all server contacts
    public List<OnPageContact> getAllServerContacts() {
        return _adapter.getOnPageContactDao().getAllServerContacts();
    }

    // Retrieve all phone contacts
    public List<OnPageContact> getAllPhoneContacts() {
        return _adapter.getOnPageContactDao().getAllPhoneContacts();
    }

    // Delete all contacts
    public void deleteAllContacts() {
        _adapter.getOnPageContactDao().deleteAll();
    }

    // Delete all phone contacts
    public void deleteAllPhoneContacts() {
        _adapter.getOnPageContactDao().deleteAllPhoneContacts();
    }

    // Delete a contact
    public void deleteContact(OnPageContact contact) {
        _adapter.getOnPageContactDao().deleteContact(contact);
    }

    public void saveContact(OnPageContact contact) {
        _adapter.getOnPageContactDao().save(contact);
    }

    public OnPageContact getContactByOpid(String opid) {
        return _adapter.getOnPageContactDao().get(opid);
    }

    // OFFLINE MESSAGES
    // -----------------------------------------------------------------
    // Save offline message status
    public void saveOfflineMessageStatus(MessageStatus msgStatus) {
        // Offline statuses are kept in their own DAO, separate from the regular statuses saved by
        // saveMessageStatus.
        _adapter.getOfflineMessageStatusDao().save(msgStatus);
    }

    public void saveAllOfflineMessageStatus(List<MessageStatus> list) {
        _adapter.getOfflineMessageStatusDao().saveAll(list);
    }

    public List<MessageStatus> getAllOfflineMessageStatus() {
        return _adapter.getOfflineMessageStatusDao().getAll();
    }

    public boolean deleteOfflineMessageStatus(MessageStatus m) {
        return _adapter.getOfflineMessageStatusDao().delete(m);
    }

    // PREDEFINED RESPONSES
    public void savePredefinedResponse(String txt) {
        // Takes only the text; updates and deletes take the PredefinedResponse object instead.
        _adapter.getResponseDao().save(txt);
    }
    public void deletePredefinedResponse(PredefinedResponse msg) {
         _adapter.getResponseDao().delete(msg);
    }
    public List<PredefinedResponse> getAllPredefinedResponse() {
    	return _adapter.getResponseDao().getAll();
    }
    public void updatePredefinedResponse(PredefinedResponse msg) {
        _adapter.getResponseDao().update(msg);
    }

    // ATTACHMENTS

    public void saveAttachmet(Attachment atc) {
        _adapter.getAttachmentDao().save(atc);
    }

    public void saveAllAttachment(List<Attachment> atcList) {
        _adapter.getAttachmentDao().saveAll(atcList);
    }

    // Retrieve attachment by Id
    public Attachment getAttachmetById(String attachmentId) {
        return _adapter.getAttachmentDao().getById(attachmentId);
    }

    public List<Attachment> getAllAttachments(String messageId) {
        return _adapter.getAttachmentDao().getByMessageId(messageId);
    }

    public List<Attachment> getAllAttachmentsBefore(long date) {
        // Returns attachments whose date falls before the given value, as the attachment DAO
        // decides.
        return _adapter.getAttachmentDao().getAllBefore(date);
    }
    
    /*Delete all the attachments for one message*/
	private boolean deleteAttachmentsByMessage(OnPageMessage message) {
		
		boolean result = false;
		
		// A null message deletes nothing and returns false.
		if (message != null) {
			// Files are taken from the attachments carried on the passed object, not re-read from
			// the database, so the message must already hold its attachment list.
			for (Attachment attachment : message.getAttachments()) {
				AttachmentHelper.deleteAttachmentFile(attachment);
			}
			// The rows are removed after the files; the result reports only this row delete.
			result = _adapter.getAttachmentDao().deleteByMessage(message);

		}
		
		return result;
	}

    
    // Retrieve only the user contacts
    public List<OnPageContact> getOnlyUserContacts()
    {
    	return _adapter.getOnPageContactDao().getOnlyUserContacts();
    }

    
    public List<OnPageMessage> getMessagesOpid(String conversationID) {
    	
    	// Joins incoming and outgoing messages for the conversation and sorts them oldest first.
    	// Unlike getReplies, no duplicate check is made.
    	List<OnPageMessage> result = _adapter.getInMessagesDao().getMessagesOpid(conversationID);
    	
    	result.addAll(_adapter.getOutMessagesDao().getMessagesOpid(conversationID));
    	Collections.sort(result, ONPAGE_MESSAGE_DATE_COMPARATOR);
    	
    	return result;
    }
    
    /**
     * Get All Subjects
     */
    
    public List<OnPageSubject> getAllSubjects() {

        // Passes the stored username to OnPageSubject through a static call before the subjects
        // are loaded and merged.
        OnPageSubject.setUsernameOpid(getUsername());
        return mergeSubjects();
    }

    /**
     * Merges incoming and outgoing subjects, flags those with a draft and sorts them newest first.
     */
    private List<OnPageSubject> mergeSubjects() {

        // Both maps are looked up by subject ID, so each subject appears at most once per
        // direction.
        Map<String, OnPageSubject> inSubjectsMap = _adapter.getInMessagesDao().getSubjects();
        Map<String, OnPageSubject> outSubjectsMap = _adapter.getOutMessagesDao().getSubjects();
        List<OnPageSubject> inSubjectsList = new ArrayList<OnPageSubject>(inSubjectsMap.values());

        // For each incoming subject that has an outgoing match, the newer side's time, text and
        // status win, and the outgoing type is always taken. Example: incoming at 100 and outgoing
        // at 150 gives 150 with the outgoing text. Incoming at 100 and outgoing at 90 keeps 100
        // and the incoming text but takes the outgoing type.
        for (int i = 0; i < inSubjectsList.size(); i++) {
            OnPageSubject _iSbj = inSubjectsList.get(i);
            OnPageSubject _oSbj = outSubjectsMap.get(_iSbj.getID());
            if (! outSubjectsMap.isEmpty() && _oSbj != null) {
                if (_iSbj.getCreatedOn() < _oSbj.getCreatedOn()) {
                    _iSbj.setCreatedOn(_oSbj.getCreatedOn());
                    _iSbj.setText(_oSbj.getText());
                    _iSbj.setSubjectStatus(_oSbj.getSubjectStatus());
                }
                _iSbj.setSubjectType(_oSbj.getSubjectType());
                inSubjectsList.set(i, _iSbj);
                // Removing the match leaves only outgoing-only subjects in the map, so adding the
                // map's values below creates no duplicate IDs.
                outSubjectsMap.remove(_iSbj.getID());
            }
        }

        inSubjectsList.addAll(outSubjectsMap.values());
        // The set returned by the draft DAO is changed below, so it must be mutable.
        Set<String> draftIDs = getAllDraftIDs();
        for (int i = 0; i < inSubjectsList.size(); i++) {
            OnPageSubject _subj = inSubjectsList.get(i);
            // Once every draft ID has been matched, the rest of the list needs no check.
            if (draftIDs.isEmpty()) break;
            if (draftIDs.contains(_subj.getID())) {
                _subj.setDraft(true);
                inSubjectsList.set(i, _subj);
                // Dropping each matched ID is what lets the early break above happen.
                draftIDs.remove(_subj.getID());
            }
        }

        // Sorts newest first; subjects with equal times keep their merged order.
        Collections.sort(inSubjectsList, ONPAGE_SUBJECT_TIME_COMPARATOR);
        return inSubjectsList;
    }

    public List<OnPageMessage> getMessageWithReplies(String messageID)
    {
        // The root message comes first, followed by its undeleted replies sorted oldest first.
        List<OnPageMessage> result = new ArrayList<OnPageMessage>();

        // Looks for the root among undeleted incoming messages, then among outgoing ones. If
        // neither holds it, the result contains only replies.
        OnPageMessage subjectTree = getIncomingUndeletedMessage(messageID);
        if(subjectTree == null) {
            subjectTree = getOutgoingMessage(messageID);
        }

        if(subjectTree != null) {
            result.add(subjectTree);
        }

        result.addAll(getUndeletedReplies(messageID));

        return result;
    }


    public ChatDraftMessage getDraft(String messageID) {
        return _adapter.getChatDraftDao().getById(messageID);
    }

    private Set<String> getAllDraftIDs() {
        return _adapter.getChatDraftDao().getAllDraftIDs();
    }

    public boolean deleteDraft(String messageID, boolean includingAttachments) {
        // The includingAttachments flag is passed to the draft DAO, which decides what it removes.
        return _adapter.getChatDraftDao().delete(messageID, includingAttachments);
    }

    public void saveDraft(ChatDraftMessage draft) {
        _adapter.getChatDraftDao().save(draft);
    }

    public List<Attachment> getAllChatDraftAttachments(String messageID) {
        return _adapter.getChatDraftAttachmentDao().getByMessageId(messageID);
    }

    public void saveAllChatDraftAttachment(List <Attachment> attachments) {
        _adapter.getChatDraftAttachmentDao().saveAll(attachments);
    }

    public boolean deleteDraftAttachment(String id) {
        // Removes one draft attachment by its own ID, not by message ID.
        return  _adapter.getChatDraftAttachmentDao().deleteById(id);
    }
}
