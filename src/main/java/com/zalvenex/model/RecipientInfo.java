/*
 * Carries four strings identifying a recipient and lets Android pass it between components as a
 * Parcelable. writeToParcel and readFromParcel must handle the fields in the same order (id, first
 * name, last name, pager number) because a Parcel is read back sequentially. The platform uses
 * CREATOR to rebuild instances.
 */
package com.zalvenex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RecipientInfo implements Parcelable {
  private String m_ID;
  private String m_FirstName;
  private String m_LastName;
  private String m_PagerNumber;

  public RecipientInfo(String id, String first,String last, String pager) {
	  m_ID = id;
	  m_FirstName = first;
	  m_LastName = last;
	  m_PagerNumber = pager;
  }

  /**
   * Used only through CREATOR. It fills a fresh object by delegating to readFromParcel.
   */
  protected RecipientInfo(Parcel parcel) {
	  readFromParcel(parcel);
  }

  public String getID() {
	  return m_ID;
  }

  public String getFirstName() {
	  return m_FirstName;
  }

  public String getLastName() {
	  return m_LastName;
  }

  public String getPagerNumber() {
	  return m_PagerNumber;
  }

  @Override
  public int describeContents() {
	  // Zero means the parcel holds no special objects such as file descriptors.
	  return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
	  dest.writeString(getID());
	  dest.writeString(getFirstName());
	  dest.writeString(getLastName());
	  dest.writeString(getPagerNumber());
  }

  /**
   * This method is public, so it can also overwrite the fields of an existing object. Any field
   * added here must be added at the same position in writeToParcel.
   */
  public void readFromParcel(Parcel in) {
	  m_ID = in.readString();
	  m_FirstName = in.readString();
	  m_LastName = in.readString();
	  m_PagerNumber = in.readString();
  }

  public static final Parcelable.Creator<RecipientInfo> CREATOR =
		  new Parcelable.Creator<RecipientInfo>() {
			  @Override
			  public RecipientInfo createFromParcel(Parcel parcel) {
				  return new RecipientInfo(parcel);
			  }

			  @Override
			  public RecipientInfo[] newArray(int size) {
				  return new RecipientInfo[size];
			  }
		  };
}
