/*
 * Summarises one paged message as a subject entry (subject line, body text, parent message ID,
 * type, contacts, possible answers and flags) and carries it through Parcels. An entry is built
 * either from an OnPageMessage or from a Parcel. Both paths start from the same defaults and then
 * go through setters, two of which only move their value one way. A static opid, set through
 * setUsernameOpid and shared by every instance, decides whether a message's sender is added as a
 * contact. compareTo orders entries by subject and then by parent message ID.
 */
package com.zalvenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OnPageSubject implements Parcelable, Comparable<OnPageSubject> {

    private int m_SubjectStatus;
    public static final String NEW_SUBJECT = "chat_new_subject";
    private long m_CreatedOn;
    private String m_ID;
    private String m_Subject;
    private String m_Text;
    private String m_ParentMessageId;
    private String m_SubjectType;
    /**
     * A set, so adding the same opid twice keeps one entry; for the same reason getContactsList
     * returns hash order, not insertion order.
     */
    private HashSet<String> m_Contacts;
    private List<String> m_PossibleAnswers;
    /**
     * Shared by every instance and compared against each sender in the message constructor; until
     * setUsernameOpid runs, only an empty sender opid matches it.
     */
    private static String m_UsernameOpid = new String();
    private boolean m_isUnRead;
    private boolean m_IsNewSubject;
    private boolean m_IsDraft;
    private boolean m_ReplyAllowed;

    /**
     * Sets the same defaults as the message constructor before reading. The starting type REPLY
     * and the starting reply-allowed value true matter because their setters only move those
     * values one way.
     */
    protected OnPageSubject(Parcel in) {
        m_CreatedOn = 0;
        m_ID = new String();
        m_Subject = new String();
        m_Text = new String();
        m_ParentMessageId = new String();
        m_SubjectType = "REPLY";
        m_Contacts = new HashSet<String>();
        m_PossibleAnswers = new ArrayList<String>();
        m_SubjectStatus = 0;
        m_isUnRead = false;
        m_IsNewSubject = false;
        m_IsDraft = false;
        m_ReplyAllowed = true;

        readFromParcel(in);
    }

    public OnPageSubject(OnPageMessage msg) {

        m_CreatedOn = 0;
        m_ID = new String();
        m_Subject = new String();
        m_Text = new String();
        m_ParentMessageId = new String();
        m_SubjectType = "REPLY";
        m_Contacts = new HashSet<String>();
        m_PossibleAnswers = new ArrayList<String>();
        m_SubjectStatus = 0;
        m_isUnRead = false;
        m_IsNewSubject = false;
        m_IsDraft = false;
        m_ReplyAllowed = true;

        // A null subject or parent ID keeps the empty default, which keeps both non-null for
        // compareTo.
        if (msg.getSubject() != null) {
            m_Subject = msg.getSubject();
        }
        if (msg.getParentMessageId() != null) {
            m_ParentMessageId = msg.getParentMessageId();
        }

        setCreatedOn(msg.getCreatedOn());
        setID(msg.getId());
        setText(msg.getBody());
        setSubjectType(msg.getMessageType());
        setReplyAllowed(msg.isReplyAllowed());
        m_SubjectStatus = ViewUtils.getChatMessageStatus(msg);
        // With no recipients, the sender becomes the only contact unless it equals the shared
        // opid; with recipients, the sender is not added.
        if (msg.getRecipients().isEmpty()) {
            if (!msg.getSenderOpid().equals(m_UsernameOpid)) {
                ArrayList<String> opid = new ArrayList<String>();
                opid.add(msg.getSenderOpid());
                addContactsList(opid);
            }
        } else {
            addContactsList(msg.getRecipients());
        }
        setPossibleAnswers(msg.getPossibleAnswers());
        // Only marks the entry unread; a read message leaves the default false.
        if (!msg.isRead()) {
            setUnRead(true);
        }
    }

    public long getCreatedOn() {
        return m_CreatedOn;
    }

    public void setCreatedOn(long createdOn) {
        m_CreatedOn = createdOn;
    }

    public String getID() {
        return m_ID;
    }

    public void setID(String messageID) {
        m_ID = messageID;
    }

    public String getSubject() {
        return m_Subject;
    }

    public void setSubject(String mSubject) {
        m_Subject = mSubject;
    }

    public String getParentMessageId() {
        return m_ParentMessageId;
    }

    public void setParentMessageId(String msgId) {
        m_ParentMessageId = msgId;
    }

    public String getSubjectType() {
        return m_SubjectType;
    }

    public void setSubjectType(String newType) {
        // The type only moves forward: REPLY can become any other non-null type, and MESSAGE can
        // become PAGE, while every other change is ignored. For example, REPLY then MESSAGE then
        // PAGE ends as PAGE, and a later REPLY call leaves it at PAGE.
        if (newType != null && (m_SubjectType.equals("REPLY") && !newType.equals("REPLY")
                                || (m_SubjectType.equals("MESSAGE") && newType.equals("PAGE")))) {
            m_SubjectType = newType;
        }
    }

    public boolean isNewSubject() {
        return m_IsNewSubject;
    }

    public void setNewSubject(boolean isNewSubject) {
        m_IsNewSubject = isNewSubject;
    }

    public void addContactsList(List<String> contacts) {
        // Adds into the existing set; a null list makes addAll throw NullPointerException.
        m_Contacts.addAll(contacts);
    }

    public List<String> getContactsList() {
        // Returns a new list each call, so changes to it do not reach the contact set.
        return new ArrayList<String>(m_Contacts);
    }

    /**
     * Joins the contacts with single spaces and drops the trailing one. A set holding "a" and "b"
     * gives "a b" or "b a", depending on hash order, and an empty set gives "".
     */
    public String getContactName() {
        String contacts = new String();
        Iterator<String> it = getContactsList().iterator();
        while (it.hasNext()) {
            contacts += it.next() + " ";
        }
        if (!GeneralUtils.isNullOrEmpty(contacts) && contacts.charAt(contacts.length() - 1) == ' ') {
            contacts = contacts.substring(0, contacts.length() - 1);
        }
        return contacts;
    }

    public boolean isContact(String opid) {
        return m_Contacts.contains(opid);
    }

    public List<String> getPossibleAnswers() {
        return m_PossibleAnswers;
    }

    public void setPossibleAnswers(List<String> possibleAnswers) {
        // Keeps the given list itself, not a copy, and getPossibleAnswers hands out that same
        // list.
        m_PossibleAnswers = possibleAnswers;
    }

    public String getText() {
        return m_Text;
    }

    public void setText(String text) {
        m_Text = text;
    }

    public boolean isUnRead() {
        return m_isUnRead;
    }

    public void setUnRead(boolean unRead) {
        m_isUnRead = unRead;
    }

    public int getSubjectStatus() {
        return m_SubjectStatus;
    }

    public void setSubjectStatus(int status) {
        m_SubjectStatus = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the time, five strings, the contacts, the answers, and then four flags as 1 or 0;
        // readFromParcel reads the same sequence.
        dest.writeLong(getCreatedOn());
        dest.writeString(getID());
        dest.writeString(getSubject());
        dest.writeString(getText());
        dest.writeString(getParentMessageId());
        dest.writeString(getSubjectType());
        dest.writeStringList(getContactsList());
        dest.writeStringList(getPossibleAnswers());
        dest.writeInt((isUnRead()) ? 1 : 0);
        dest.writeInt((isNewSubject()) ? 1 : 0);
        dest.writeInt((isDraft()) ? 1 : 0);
        dest.writeInt((isReplyAllowed()) ? 1 : 0);
    }

    public static final Creator<OnPageSubject> CREATOR = new Creator<OnPageSubject>() {
        @Override
        public OnPageSubject createFromParcel(Parcel in) {
            return new OnPageSubject(in);
        }

        @Override
        public OnPageSubject[] newArray(int size) {
            return new OnPageSubject[size];
        }
    };

    public void readFromParcel(Parcel src) {
        List<String> contacts = new ArrayList<String>();
        List<String> possibleAnswers = new ArrayList<String>();

        setCreatedOn(src.readLong());
        setID(src.readString());
        setSubject(src.readString());
        setText(src.readString());
        setParentMessageId(src.readString());
        // Goes through the forward-only setter; the constructor has just reset the type to REPLY,
        // so any stored non-REPLY type is accepted.
        setSubjectType(src.readString());
        src.readStringList(contacts);
        // Merged into the set, so duplicate opids from the Parcel collapse into one.
        addContactsList(contacts);
        src.readStringList(possibleAnswers);
        setPossibleAnswers(possibleAnswers);
        setUnRead(src.readInt() == 1);
        setNewSubject((src.readInt() == 1));
        setDraft((src.readInt() == 1));
        // Only a stored false changes the flag; a stored true leaves the default true.
        setReplyAllowed((src.readInt() == 1));
    }

    @Override
    public int compareTo(OnPageSubject sub) {
        int retValue = 1;
        if (sub != null) {
            retValue = getSubject().compareToIgnoreCase(sub.getSubject());
            if (retValue == 0) {
                retValue = getParentMessageId().compareTo(sub.getParentMessageId());
            }
        }
        return retValue;
    }

    public static void setUsernameOpid(String usernameOpid) {
        // Null is ignored, so the shared opid, which starts as an empty string, never becomes
        // null.
        if (usernameOpid != null) {
            m_UsernameOpid = usernameOpid;
        }
    }

    public boolean isDraft() {
        return m_IsDraft;
    }

    public void setDraft(boolean isDraft) {
        m_IsDraft = isDraft;
    }

    public void setReplyAllowed(boolean replyAllowed) {
        // Only clears the flag: once it is false it stays false, and passing true has no effect.
        if (!replyAllowed) {
            m_ReplyAllowed = replyAllowed;
        }
    }

    public boolean isReplyAllowed() {
        return m_ReplyAllowed;
    }
}
