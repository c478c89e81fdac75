/*
 * Records one delivery state of a message: its ID, the message it belongs to, an opid, a STATUS
 * value and a creation time, and carries them through Parcels. The state is held as an enum but
 * read and written as its string value, and unknown strings become PENDING. compareTo sorts the
 * newest status first and, for equal times, the later enum constant first.
 */
package com.zalvenex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageStatus implements Parcelable, Comparable <MessageStatus> {

    public static final Parcelable.Creator<MessageStatus> CREATOR = new Parcelable.Creator<MessageStatus>() {
        @Override
        public MessageStatus createFromParcel (Parcel in) {
            return new MessageStatus(in);
        }

        @Override
        public MessageStatus[] newArray (int size) {
            return new MessageStatus[size];
        }
    };

    private String id;
    private String messageId;
    private String opid;
    /**
     * Never null, because setType is its only writer and STATUS.fromValue falls back to PENDING.
     */
    private STATUS type;
    private long createdOn;

    public MessageStatus () {
        initValues();
    }

    private MessageStatus (Parcel in) {
        initValues();
        readFromParcel(in);
    }

    //-- Private --//

    private void initValues () {

        setId("");
        setMessageId("");
        setOpid("");
        // An empty string maps to PENDING; createdOn is left at the long default of 0.
        setType("");
    }

    //-- Public --//

    public String getId() { return id; }

    public void setId(String newId) {
        id = newId;
    }

    public String getMessageId() { return messageId; }

    public void setMessageId(String newMessageId) {
        messageId = newMessageId;
    }

    public String getOpid() { return opid; }

    public void setOpid(String newOpid) {
        opid = newOpid;
    }

    public String getType() {
        // Returns the enum's string value, so a status set from an unknown string comes back as
        // "PENDING", not the original text.
        return type.toValue();
    }

    public void setType(String newType) {
        type = STATUS.fromValue(newType);
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long newCreatedOn) {
        createdOn = newCreatedOn;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getMessageId());
        dest.writeString(getOpid());
        // Written as a string and rebuilt through fromValue on read, so enum ordinals never travel
        // in the Parcel.
        dest.writeString(getType());
        dest.writeLong(getCreatedOn());
    }

    public void readFromParcel (Parcel src) {

        setId(src.readString());
        setMessageId(src.readString());
        setOpid(src.readString());
        setType(src.readString());
        setCreatedOn(src.readLong());
    }


    @Override
    public int compareTo(MessageStatus status) {
        // Starts at 1, so comparing against null gives 1.
        int retValue = 1;

        if (status != null) {
            // A larger createdOn gives -1 and sorts this status first: 200 against 100 gives -1,
            // and 100 against 200 gives 1.
            if (getCreatedOn() > status.getCreatedOn()) {
                retValue = -1;
            } else if (getCreatedOn() < status.getCreatedOn()) {
                retValue = 1;
            } else {
                // On equal times the higher ordinal sorts first: READ (ordinal 3) against SENT
                // (ordinal 1) gives -1. Reordering the enum constants changes this tie-break.
                if (type.ordinal() > status.type.ordinal()) {
                    retValue = -1;
                } else if (type.ordinal() < status.type.ordinal()) {
                    retValue = 1;
                } else {
                    retValue = 0;
                }
            }
        }

        return retValue;
    }

    @Override
    public String toString () {

        return "MessageStatus [id=" + id + ", messageId=" + messageId + ", opid=" + opid + ", type=" + type + ", createdOn=" + createdOn + "]";
    }

    public enum STATUS {

        PENDING("PENDING"),
        SENT("SENT"),
        DELIVERED("DELIVERED"),
        READ("READ"),
        REPLIED("REPLIED"),
        PAGEROFF("PAGEROFF"),
        FAILED("FAILED"),
        EXPIRED("EXPIRED"),
        REMOVED("REMOVED");

        private final String value;

        private STATUS (String val) {
            value = val;
        }

        public String toValue() {
            return value;
        }

        public static STATUS fromValue (String str) {

            // Default for null or unmatched input; the match on value is exact and case-sensitive,
            // so "sent" also yields PENDING.
            STATUS type = PENDING;

            if (str != null) {

                for (STATUS eventType : values()) {

                    if (eventType.value.equals(str)) {

                        type = eventType;
                        break;
                    }
                }
            }
            return type;
        }
    };
}
