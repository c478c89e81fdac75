/*
 * Parses a status reply into a map from each contact's opid to its ContactStatus, together with
 * the owner opid. It sets the error code itself and does not read the result object.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.ContactStatus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsStatusResponse extends JSONResponse {

  /**
   * Keyed by contact opid: a repeated opid, in the same reply or a later parse, overwrites the
   * earlier entry, and entries from earlier parses remain.
   */
  private HashMap<String, ContactStatus> mContacts = new HashMap<String, ContactStatus>();
  private String mOpid = new String();

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    if (jsonObject != null) {
      // Both opid and statuses are required; a missing key throws JSONException before the error
      // code is set.
      mOpid = jsonObject.getString("opid");
      JSONArray contacts = jsonObject.getJSONArray("statuses");
      if (contacts != null && contacts.length() > 0) {
        for (int i = 0; i < contacts.length(); i++) {
          JSONObject contactsJson = contacts.getJSONObject(i);
          String uid = contactsJson.getString("id");
          String opidContact = contactsJson.getString("opid");
          String status = contactsJson.getString("status");
          ContactStatus contact = new ContactStatus(uid, opidContact, status);
          mContacts.put(opidContact, contact);
        }
      }
      setErrorCode(ERROR_CODE_NONE);
    } else {
      setErrorCode(ERROR_CODE_PARSING_ERROR);
    }
  }

  public String getOpid() {
    return mOpid;
  }

  public HashMap<String, ContactStatus> getContacts() {
    return mContacts;
  }

}
