package com.zalvenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A contact: type 1 comes from the phone book, 2 is a server user and 3 is a group. Equality
 * compares only the OPID, ignoring case, as ContactStatus does. Natural ordering is by display
 * name, ignoring case.
 */
public class OnPageContact implements Parcelable, Comparable<OnPageContact> {

    private String mDisplayName;
    private String mOPID;
    private String mUID;
    private int mType;
    private String mStatus;
    private boolean mIsSelected;

    // Parcelable
    public static final Parcelable.Creator<OnPageContact> CREATOR = new Creator<OnPageContact>() {

        @Override
        public OnPageContact createFromParcel(Parcel source) {
            return new OnPageContact(source);
        }

        @Override
        public OnPageContact[] newArray(int size) {
            return new OnPageContact[size];
        }
    };

    /**
     * Leaves the strings null and the type 0.
     */
    public OnPageContact () {

    }

    protected OnPageContact(Parcel in) {
        mDisplayName = in.readString();
        mOPID = in.readString();
        mUID = in.readString();
        mType = in.readInt();
        mStatus = in.readString();
        mIsSelected = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor.
        dest.writeString(mDisplayName);
        dest.writeString(mOPID);
        dest.writeString(mUID);
        dest.writeInt(mType);
        dest.writeString(mStatus);
        dest.writeInt(mIsSelected ? 1 : 0);
    }

    public String getDisplayName () {
        return mDisplayName;
    }

    public void setDisplayName (String displayName) {
        mDisplayName = displayName;
    }

    public String getOPID () {
        return mOPID;
    }

    public void setOPID (String OPID) {
        mOPID = OPID;
    }

    public String getUID () {
        return mUID;
    }

    public void setUID (String UID) {
        mUID = UID;
    }

    public int getType () {
        return mType;
    }

    public void setType (int type) {
        mType = type;
    }

    public String getStatus () {
        return mStatus;
    }

    public void setStatus (String status) {
        mStatus = status;
    }

    public boolean isSelected () {
        return mIsSelected;
    }

    public void setIsSelected (boolean isSelected) {
        mIsSelected = isSelected;
    }

    @Override
    public int compareTo(OnPageContact another) {
        String name = (mDisplayName != null) ? mDisplayName : "";
        String other = (another != null && another.getDisplayName() != null) ? another.getDisplayName() : "";

        return name.compareToIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Lower-cased so that OPIDs equal ignoring case also hash alike.
        result = prime * result + ((mOPID == null) ? 0 : mOPID.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OnPageContact other = (OnPageContact)obj;
        if (mOPID == null) {
            if (other.getOPID() != null) {
                return false;
            }
        }
        else if (!mOPID.equalsIgnoreCase(other.getOPID())) {
            return false;
        }
        return true;
    }

    /**
     * The display name, or the OPID when there is none. Auto-complete lists show this text.
     */
    @Override
    public String toString() {
        return (mDisplayName != null && mDisplayName.length() > 0) ? mDisplayName : mOPID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
