/*
 * Carries one message between Android components as a Parcelable. CREATOR rebuilds it through the
 * private constructor: initValues first puts in the defaults, then readFromParcel reads every
 * field in the order writeToParcel wrote it. isReplied and isRemoved are derived from lastStatus.
 * clone gives a copy whose lists can change without touching the original.
 */
package com.zalvenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A page or message, incoming or outgoing. An empty sender OPID marks an outgoing message.
 * Strings start empty and lists start as empty ArrayLists; the list setters copy the given list
 * (null gives an empty one), so the getters always return a mutable ArrayList. Equality and hash
 * use only the id.
 */
public class OnPageMessage implements Parcelable, Cloneable {

    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects,
     * including those inside lists and intent extras.
     */
    public static final Parcelable.Creator<OnPageMessage> CREATOR = new Parcelable.Creator<OnPageMessage>() {
        @Override
        public OnPageMessage createFromParcel (Parcel in) {
            return new OnPageMessage(in);
        }

        @Override
        public OnPageMessage[] newArray (int size) {
            // The array comes back full of nulls, and Parcel fills it afterwards.
            return new OnPageMessage[size];
        }
    };

    /**
     * This is the only field that equals and hashCode use, so changing the id of a message held in
     * a HashSet or HashMap would leave it under its old hash.
     */
    private String id;
    private String senderType;
    private String senderOpid;
    private String senderName;
    private long createdOn;
    private boolean fullInfo;
    private String subject;
    private String body;
    private String messageType;
    private String parentMessageId;
    private String repliedMessageId;
    private boolean replyAllowed;
    private boolean read;
    /**
     * isReplied and isRemoved compare this with MessageStatus.STATUS values.
     */
    private String lastStatus;
    /**
     * Once the constructor has run, none of the five list fields is null, because every setter
     * replaces null with a new empty ArrayList.
     */
    private List<String> possibleAnswers;
    private List<String> recipients;
    private List<String> recipientsName;
    private List<Attachment> attachments;
    private List<MessageStatus> statuses;

    public OnPageMessage () {
        initValues();
    }

    /**
     * Only CREATOR calls this. readFromParcel overwrites every field that initValues set, so a
     * field read back as null from the parcel stays null.
     */
    private OnPageMessage (Parcel in) {
        initValues();
        readFromParcel(in);
    }

    //-- Private --//

    private void initValues () {

        // The defaults go through the public setters, so the lists get the same copy-or-empty
        // handling as any caller's values.
        setId("");
        setSenderType("");
        setSenderOpid("");
        setSenderName("");
        setCreatedOn(0);
        setFullInfo(false);
        setSubject("");
        setBody("");
        setMessageType("");
        setParentMessageId("");
        setRepliedMessageId("");
        // Free-text replies are allowed unless the server says otherwise.
        setReplyAllowed(true);
        setRead(false);
        setLastStatus("");
        // Each null here becomes its own new empty ArrayList, so two messages never share a list.
        setPossibleAnswers(null);
        setRecipients(null);
        setRecipientsName(null);
        setAttachments(null);
        setStatuses(null);
    }

    //-- Public --//

    public String getId() { return id; }

    public void setId(String newId) {
        id = newId;
    }

    public String getSenderType() { return senderType; }

    public void setSenderType(String newSenderType) {
        senderType = newSenderType;
    }

    public String getSenderOpid() { return senderOpid; }

    public void setSenderOpid(String newSenderOpid) {
        senderOpid = newSenderOpid;
    }

    public String getSenderName() { return senderName; }

    public void setSenderName(String newSenderName) {
        senderName = newSenderName;
    }

    /**
     * The sender's name, or its OPID when there is no name. Empty for outgoing messages.
     */
    public String getSenderFrom() {
        // For example, if senderName is null and senderOpid is "u7", the result is "u7"; if
        // senderName is "Ann", it is "Ann" whatever the OPID.
        return (senderName != null && senderName.length() > 0) ? senderName : senderOpid;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long newCreatedOn) {
        createdOn = newCreatedOn;
    }

    public boolean isFullInfo() {
        return fullInfo;
    }

    public void setFullInfo(boolean newFullInfo) {
        fullInfo = newFullInfo;
    }

    public String getSubject() { return subject; }

    public void setSubject(String newSubject) {
        subject = newSubject;
    }

    public String getBody() { return body; }

    public void setBody(String newBody) {
        body = newBody;
    }

    /**
     * PAGE, MESSAGE, REPLY or REPLYALL.
     */
    public String getMessageType() { return messageType; }

    public void setMessageType(String newMessageType) {
        messageType = newMessageType;
    }

    public String getParentMessageId() { return parentMessageId; }

    public void setParentMessageId(String newParentMessageId) {
        parentMessageId = newParentMessageId;
    }

    public String getRepliedMessageId() { return repliedMessageId; }

    public void setRepliedMessageId(String newRepliedMessageId) {
        repliedMessageId = newRepliedMessageId;
    }

    public boolean isReplyAllowed() {
        return replyAllowed;
    }

    public void setReplyAllowed(boolean newReplyAllowed) {
        replyAllowed = newReplyAllowed;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean newRead) {
        read = newRead;
    }

    /**
     * A MessageStatus.STATUS value, or empty.
     */
    public String getLastStatus() { return lastStatus; }

    public void setLastStatus(String newLastStatus) {
        lastStatus = newLastStatus;
    }

    public boolean isReplied() {
        // Calling equals on the constant's value keeps a null lastStatus from throwing; it just
        // gives false.
        return MessageStatus.STATUS.REPLIED.toValue().equals(lastStatus);
    }

    public boolean isRemoved() {
        return MessageStatus.STATUS.REMOVED.toValue().equals(lastStatus);
    }

    public List<String> getPossibleAnswers() { return possibleAnswers; }

    public void setPossibleAnswers(List<String> newPossibleAnswers) {
        // The copy means that later changes to the caller's list do not reach this message.
        possibleAnswers = (newPossibleAnswers != null) ? new ArrayList<String>(newPossibleAnswers) : new ArrayList<String>();
    }

    public List<String> getRecipients() { return recipients; }

    public void setRecipients(List<String> newRecipients) {
        recipients = (newRecipients != null) ? new ArrayList<String>(newRecipients) : new ArrayList<String>();
    }

    public List<String> getRecipientsName() { return recipientsName; }

    public void setRecipientsName(List<String> newRecipientsName) {
        recipientsName = (newRecipientsName != null) ? new ArrayList<String>(newRecipientsName) : new ArrayList<String>();
    }

    public List<Attachment> getAttachments() { return attachments; }

    public void setAttachments(List<Attachment> newAttachments) {
        attachments = (newAttachments != null) ? new ArrayList<Attachment>(newAttachments) : new ArrayList<Attachment>();
    }

    public List<MessageStatus> getStatuses() { return statuses; }

    public void setStatuses(List<MessageStatus> newStatuses) {
        statuses = (newStatuses != null) ? new ArrayList<MessageStatus>(newStatuses) : new ArrayList<MessageStatus>();
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The order must match readFromParcel. Booleans are written as ints, 1 or 0.
        dest.writeString(getId());
        dest.writeString(getSenderType());
        dest.writeString(getSenderOpid());
        dest.writeString(getSenderName());
        dest.writeLong(getCreatedOn());
        // The int 1 or 0 is turned back into a boolean by readFromParcel's readInt() == 1.
        dest.writeInt(isFullInfo() ? 1 : 0);
        dest.writeString(getSubject());
        dest.writeString(getBody());
        dest.writeString(getMessageType());
        dest.writeString(getParentMessageId());
        dest.writeString(getRepliedMessageId());
        dest.writeInt(isReplyAllowed() ? 1 : 0);
        dest.writeInt(isRead() ? 1 : 0);
        dest.writeString(getLastStatus());
        dest.writeStringList(getPossibleAnswers());
        dest.writeStringList(getRecipients());
        dest.writeStringList(getRecipientsName());
        // Each Attachment and MessageStatus writes itself with its own writeToParcel, and
        // readFromParcel reads them back with the matching CREATOR.
        dest.writeTypedList(getAttachments());
        dest.writeTypedList(getStatuses());
    }

    public void readFromParcel (Parcel src) {
        // Fresh lists are filled by the Parcel reads and then copied again by the setters.
        List<String> answers = new ArrayList<String>();
        List<String> opids = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        List<Attachment> attachs = new ArrayList<Attachment>();
        List<MessageStatus> states = new ArrayList<MessageStatus>();

        setId(src.readString());
        setSenderType(src.readString());
        setSenderOpid(src.readString());
        setSenderName(src.readString());
        setCreatedOn(src.readLong());
        setFullInfo(src.readInt() == 1);
        setSubject(src.readString());
        setBody(src.readString());
        setMessageType(src.readString());
        setParentMessageId(src.readString());
        setRepliedMessageId(src.readString());
        setReplyAllowed(src.readInt() == 1);
        setRead(src.readInt() == 1);
        setLastStatus(src.readString());
        // readStringList adds into the list it is given, so the list must start empty, and the
        // reads must keep the write order.
        src.readStringList(answers);
        setPossibleAnswers(answers);
        src.readStringList(opids);
        setRecipients(opids);
        src.readStringList(names);
        setRecipientsName(names);
        src.readTypedList(attachs, Attachment.CREATOR);
        setAttachments(attachs);
        src.readTypedList(states, MessageStatus.CREATOR);
        setStatuses(states);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash comes from the id alone, matching equals: two objects with the same id collide
        // and compare equal even if their other fields differ.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        OnPageMessage other = (OnPageMessage)obj;
        // Two messages whose ids are both null count as equal.
        if (id == null) {
            if (other.id != null) return false;
        }
        else if (!id.equals(other.id)) return false;
        return true;
    }

    /**
     * Copies the fields and the lists (not the attachments and statuses in them), so changing a
     * list of the copy leaves this message alone.
     */
    @Override
    public Object clone() {

        OnPageMessage clone = null;
        // The class implements Cloneable, so Object.clone does not throw here.
        try {
            // super.clone copies the fields shallowly: strings and primitives are shared, which is
            // harmless for immutable strings, and the list fields still point to this message's
            // lists.
            clone = (OnPageMessage) super.clone();
            // Each setter wraps the shared list in a new ArrayList, so the clone gets its own list
            // holding the same elements.
            clone.setPossibleAnswers(possibleAnswers);
            clone.setRecipients(recipients);
            clone.setRecipientsName(recipientsName);
            clone.setAttachments(attachments);
            clone.setStatuses(statuses);
        }
        catch (CloneNotSupportedException e) {

        }
        // The result is an Object, so callers must cast it to OnPageMessage.
        return clone;
    }
}
