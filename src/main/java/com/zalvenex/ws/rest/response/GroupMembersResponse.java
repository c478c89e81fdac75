/*
 * Parses a group's member list into OnPageContact entries of type 2, plus the group opid and the
 * moreInformation flag. The base result parsing is not used: the error code becomes NONE once the
 * object parses, or PARSING_ERROR for a null object.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OnPageContact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMembersResponse extends JSONResponse {

  private List<OnPageContact> contacts;
  private String opid;
  private boolean moreInformation = false;

  /**
   * Starts with an empty list so that the parse loop can add to it; repeated parses append to this
   * same list rather than replacing it.
   */
  public GroupMembersResponse() {
    setOpid(null);
    setContacts(new ArrayList<OnPageContact>());
  }

  public List<OnPageContact> getContacts() {
    return contacts;
  }

  public void setContacts(List<OnPageContact> contacts) {
    this.contacts = contacts;
  }

  public String getOpid() {
    return opid;
  }

  public void setOpid(String opid) {
    this.opid = opid;
  }

  public boolean isMoreInformation() {
    return moreInformation;
  }

  public void setMoreInformation(boolean moreInformation) {
    this.moreInformation = moreInformation;
  }

  public void buildFromJSON(String jsonString) throws JSONException {
    buildFromJSONObject(new JSONObject(jsonString));
  }

  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    if (jsonObject != null) {
      // opid and contacts are required and throw JSONException if missing, while moreInformation
      // defaults to false.
      moreInformation = jsonObject.optBoolean("moreInformation", false);
      opid = jsonObject.getString("opid");
      JSONArray contactsJSONArray = jsonObject.getJSONArray("contacts");
      if (contactsJSONArray != null && contactsJSONArray.length() > 0) {
        for (int i = 0; i < contactsJSONArray.length(); i++) {
          JSONObject contactJSONObject = contactsJSONArray.getJSONObject(i);
          OnPageContact contact = new OnPageContact();
          contact.setUID(contactJSONObject.getString("id"));
          contact.setOPID(contactJSONObject.getString("opid"));
          // Missing name parts become empty strings, so firstName "A" on its own gives "A " with a
          // trailing space.
          contact.setDisplayName(contactJSONObject.optString("firstName", "") + " "
              + contactJSONObject.optString("lastName", ""));
          contact.setStatus(contactJSONObject.getString("status"));
          // 2: single contact
          contact.setType(2);
          contacts.add(contact);
        }
      }
      setErrorCode(ERROR_CODE_NONE);
    } else {
      setErrorCode(ERROR_CODE_PARSING_ERROR);
    }
  }
}
