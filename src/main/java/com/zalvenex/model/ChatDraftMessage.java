/*
 * Holds an unsent message for one chat: its chat ID, text and attached files, and passes it
 * through Parcels. The attachment list is created by the draft itself, and setAttachments stamps
 * each attachment with the draft's current chat ID, so the chat ID has to be set before
 * attachments are added. Equality and hashing use the chat ID alone, so two drafts for the same
 * chat are equal whatever their text or attachments.
 */
package com.zalvenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChatDraftMessage implements Parcelable, Cloneable {

    public static final Parcelable.Creator<ChatDraftMessage> CREATOR = new Parcelable.Creator<ChatDraftMessage>() {
        @Override
        public ChatDraftMessage createFromParcel (Parcel in) {
            return new ChatDraftMessage(in);
        }

        @Override
        public ChatDraftMessage[] newArray (int size) {
            return new ChatDraftMessage[size];
        }
    };
    private String mChatID;
    private String mMessage;
    /**
     * Initialised here so that the two-argument constructor, which skips initValues, still has a
     * non-null list for isAttachment and writeToParcel.
     */
    private List<Attachment> mAttachments = new ArrayList<>();

    public ChatDraftMessage () {
        initValues();
    }

    /**
     * Leaves the attachment list empty; a null chat ID or message is stored as given.
     */
    public ChatDraftMessage (String chatID, String message) {
        mChatID = chatID;
        mMessage = message;
    }

    private ChatDraftMessage (Parcel in) {
        initValues();
        readFromParcel(in);
    }

    //-- Private --//

    private void initValues () {

        setChatID("");
        setMessage("");
        setAttachments(new ArrayList<Attachment>());
    }

    //-- Public --//

    public String getChatID() {
        return mChatID;
    }

    public void setChatID(String chatID) {
        mChatID = chatID;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Returns the draft's own list, so attachments added through it skip the message-ID stamping
     * done by setAttachments.
     */
    public List<Attachment> getAttachments () {
        return mAttachments;
    }

    /**
     * Null is ignored and the current attachments stay. Otherwise a new list replaces the current
     * one, so the given list may be this draft's own, and each attachment's message ID is
     * overwritten with the current chat ID, which changes the caller's objects.
     */
    public void setAttachments (List<Attachment> attachs) {

        if (attachs != null) {
            mAttachments = new ArrayList<>();
            for (Attachment attch : attachs) {
                attch.setMessageId(mChatID);
                mAttachments.add(attch);
            }
        }
    }

    /**
     * True when at least one attachment is held.
     */
    public boolean isAttachment() {
        return !mAttachments.isEmpty();
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(getChatID());
        dest.writeString(getMessage());
        // Each attachment is written with its own writeToParcel; readFromParcel must read the two
        // strings first and then the typed list.
        dest.writeTypedList(getAttachments());
    }

    public void readFromParcel (Parcel src) {
        List<Attachment> attachs = new ArrayList<>();

        // The chat ID is restored before setAttachments runs, so the restored attachments are
        // stamped with the restored chat ID rather than the empty one from initValues.
        setChatID(src.readString());
        setMessage(src.readString());

        src.readTypedList(attachs, Attachment.CREATOR);
        setAttachments(attachs);
    }

    /**
     * Uses only the chat ID, to agree with equals; a null chat ID contributes 0, giving 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mChatID == null) ? 0 : mChatID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so an instance of a subclass never equals a plain ChatDraftMessage.
        if (getClass() != obj.getClass()) return false;
        ChatDraftMessage other = (ChatDraftMessage)obj;
        if (mChatID == null) {
            if (other.mChatID != null) return false;
        }
        else if (!mChatID.equals(other.mChatID)) return false;
        return true;
    }

    @Override
    public Object clone() {

        ChatDraftMessage clone = null;
        try {

            // Shallow copy, but with its own attachment list (the attachments in it are shared)
            clone = (ChatDraftMessage) super.clone();
            clone.mAttachments = new ArrayList<>(mAttachments);
        }
        catch (CloneNotSupportedException e) {

        }
        return clone;
    }

}
