/*
 * Holds one attachment's ID, owning message ID, file name, type label, file path and creation
 * time, and passes it between Android components as a Parcelable. Both constructors first set
 * every string field to empty and the time to zero. The Parcel constructor then overwrites them
 * through readFromParcel, in the order writeToParcel uses. getMimeType maps the type label to a
 * MIME string, and isInternal checks the path against the attachments directory from Config.
 */
package com.zalvenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvenex.Config;

public class Attachment implements Parcelable {

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
    public static final String TYPE_IMAGE = "IMAGE";
    public static final String TYPE_AUDIO = "AUDIO";
    public static final String TYPE_VIDEO = "VIDEO";
    public static final String TYPE_DOC   = "MSWORD";
    public static final String TYPE_PDF   = "DOC";
    /**
     * Empty label used when no type is known; getMimeType gives an empty string for it.
     */
    public static final String TYPE_NOT_AVAILABLE = "";

    private String id;
    private String messageId;
    private String name;
    private String type;
    private String path;
    private long createdOn;

    public Attachment () {
        initValues();
    }

    private Attachment(Parcel in) {
        initValues();
        readFromParcel(in);
    }

    //-- Private --//

    private void initValues () {

        setId("");
        setMessageId("");
        setName("");
        setType("");
        setPath("");
        setCreatedOn(0);
    }

    //-- Public --//


    public String getId() { return id; }

    public void setId(String newId) {
        id = newId;
    }

    public String getType() { return type; }

    public void setType(String newType) {
        type = newType;
    }

    public String getMessageId() { return messageId; }

    public void setMessageId(String newMessageId) {
        messageId = newMessageId;
    }

    public String getName() { return name; }

    public void setName(String newName) {
        name = newName;
    }

    public String getPath() { return path; }

    public void setPath(String newPath) {
        path = newPath;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long newCreatedOn) {
        createdOn = newCreatedOn;
    }

    /**
     * Matching ignores case, so "image" and "IMAGE" both give image/jpeg. A null type, TYPE_VIDEO,
     * the empty label and any unmatched label all fall through to an empty string.
     */
    public String getMimeType () {
        if (TYPE_IMAGE.equalsIgnoreCase(type)) {
            return "image/jpeg";
        }
        else if (TYPE_AUDIO.equalsIgnoreCase(type)) {
            return "audio/aac";
        }
        else if (TYPE_DOC.equalsIgnoreCase(type)) {
            return "application/msword";
        }
        else if (TYPE_PDF.equalsIgnoreCase(type)) {
            return "application/pdf";
        }
        return "";
    }

    public boolean isInternal () {
        // True when the path contains the directory string anywhere, not only as a prefix; a null
        // path gives false.
        return (path != null && path.contains(Config.getAttachmentsDir()));
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The write order must match readFromParcel field for field, so a new field has to be
        // added at the same position in both.
        dest.writeString(getId());
        dest.writeString(getMessageId());
        dest.writeString(getName());
        dest.writeString(getType());
        dest.writeString(getPath());
        dest.writeLong(getCreatedOn());
    }

    /**
     * Reads back in writeToParcel's order; a null string written to the Parcel comes back as null
     * and replaces the empty default.
     */
    public void readFromParcel (Parcel src) {
        setId(src.readString());
        setMessageId(src.readString());
        setName(src.readString());
        setType(src.readString());
        setPath(src.readString());
        setCreatedOn(src.readLong());
    }
}
