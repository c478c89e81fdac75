/*
 * Holds a contact's OPID, UID and status string, and carries them through Parcels. The status is
 * compared against nothing here, so any string is accepted, not only the STATUS_ constants. The
 * no-argument constructor leaves all three fields null.
 */
package com.zalvenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Status of one contact. Equality compares only the OPID, ignoring case. hashCode uses the OPID
 * alone, lower-cased so that OPIDs equal ignoring case also hash alike.
 */
public class ContactStatus implements Parcelable {

    public static final String STATUS_ACTIVE        = "ACTIVE";
    public static final String STATUS_PAGER_OFF     = "PAGER_OFF";
    public static final String STATUS_DELETED       = "DELETED";
    public static final String STATUS_LOGGED_IN     = "LOGGED_IN";
    public static final String STATUS_LOGGED_OUT    = "LOGGED_OUT";

    private String mOPID;
    private String mUID;
    private String mStatus;

    // Parcelable
    public static final Parcelable.Creator<ContactStatus> CREATOR = new Creator<ContactStatus>() {

        @Override
        public ContactStatus createFromParcel(Parcel source) {
            return new ContactStatus(source);
        }

        @Override
        public ContactStatus[] newArray(int size) {
            return new ContactStatus[size];
        }
    };

    public ContactStatus () {

    }


    /**
     * Takes UID before OPID, the reverse of the parcel order; both are strings, so swapped
     * arguments compile and silently change which value equality compares.
     */
    public ContactStatus (String UID, String OPID, String status) {

        mUID = UID;
        mOPID = OPID;
        mStatus = status;
    }

    /**
     * Reads OPID, UID and then status, the same order writeToParcel uses, which differs from the
     * public constructor's argument order.
     */
    protected ContactStatus(Parcel in) {
        mOPID = in.readString();
        mUID = in.readString();
        mStatus = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOPID);
        dest.writeString(mUID);
        dest.writeString(mStatus);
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

    public String getStatus () {
        return mStatus;
    }

    public void setStatus (String status) {
        mStatus = status;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Locale.ROOT keeps the lower-casing independent of the device's locale; a null OPID
        // contributes 0, giving 31.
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
        // Exact class match, so an instance of a subclass never equals a ContactStatus.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ContactStatus other = (ContactStatus)obj;
        // Two null OPIDs count as equal, and a null OPID never equals a non-null one;
        // equalsIgnoreCase gives false when the other OPID is null.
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

    @Override
    public int describeContents() {
        return 0;
    }

}
