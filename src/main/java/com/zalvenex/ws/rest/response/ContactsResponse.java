/*
 * Turns a contacts reply into one flat list of OnPageContact entries, with single contacts first
 * and groups after, told apart by type 2 or 3. buildFromJSON parses the string and hands the
 * object to buildFromJSONObject, which also records the revision, the completive flag and the
 * owner opid. The base result parsing is never called, so the error code comes only from this
 * method: NONE once an opid is present, PARSING_ERROR for a null object.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OnPageContact;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
  "result":{
    "errorCode":"NONE"
  },
  "revision":"1",
  "completive":false,
  "contacts":[
      {
      	"id":"...",
      	"opid":"...",
      	"firstName":"...",
      	"lastName":"...",
    	"status":"OFFLINE"
      }
  ], 
  "groups":[
    {
      "id":"...",
      "opid":"...",
      "name":"...",
      "status":"OFFLINE"
    }
  ]
}
 */
public class ContactsResponse extends JSONResponse {

  /**
   * Stays null until a reply with a non-empty opid is parsed; each such parse replaces it with a
   * new list.
   */
  private List<OnPageContact> contacts;
  private String opid;
  /**
   * Defaults to true both here and when the reply omits the key.
   */
  private boolean completive = true;
  private String revision;

  public ContactsResponse() {
  }

  public void buildFromJSON(String jsonString) throws JSONException {
    buildFromJSONObject(new JSONObject(jsonString));
  }

  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    if (jsonObject != null) {
      // Missing keys fall back to revision "0" and completive true; opid falls back to an empty
      // string, which the check below treats as absent.
      revision = jsonObject.optString("revision", "0");
      completive = jsonObject.optBoolean("completive", true);
      opid = jsonObject.optString("opid");
      // With no opid the list is not built and the error code keeps its previous value, UNDEFINED
      // on a fresh instance.
      if (!GeneralUtils.isNullOrEmpty(opid)) {
        contacts = new ArrayList<OnPageContact>();
        JSONArray contactsJSON = jsonObject.optJSONArray("contacts");
        if (contactsJSON != null && contactsJSON.length() > 0) {
          for (int i = 0; i < contactsJSON.length(); i++) {
            JSONObject contactJSON = contactsJSON.getJSONObject(i);
            OnPageContact contact = new OnPageContact();
            // getString throws JSONException when id, opid or status is absent, which aborts the
            // whole parse before the error code is set.
            contact.setUID(contactJSON.getString("id"));
            contact.setOPID(contactJSON.getString("opid"));
            // Joins the names with one space even if a part is missing, so firstName "A" with no
            // lastName gives "A ".
            contact.setDisplayName(contactJSON.optString("firstName", "") + " "
                + contactJSON.optString("lastName", ""));
            contact.setStatus(contactJSON.getString("status"));
            // 2: single contact
            contact.setType(2);
            contacts.add(contact);
          }
        }
        JSONArray groupsJSON = jsonObject.optJSONArray("groups");
        if (groupsJSON != null && groupsJSON.length() > 0) {
          for (int i = 0; i < groupsJSON.length(); i++) {
            JSONObject groupJSON = groupsJSON.getJSONObject(i);
            OnPageContact contact = new OnPageContact();
            contact.setUID(groupJSON.getString("id"));
            contact.setOPID(groupJSON.getString("opid"));
            contact.setDisplayName(groupJSON.getString("name"));
            contact.setStatus(groupJSON.getString("status"));
            // 3: group
            contact.setType(3);
            contacts.add(contact);
          }
        }
        setErrorCode(ERROR_CODE_NONE);
      }
    } else {
      setErrorCode(ERROR_CODE_PARSING_ERROR);
    }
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

  public boolean isCompletive() {
    return completive;
  }

  public void setCompletive(boolean completive) {
    this.completive = completive;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  @Override
  public String toString() {
    return "ContactsResponse [contacts=" + contacts + ", opid=" + opid + ", completive=" + completive
        + ", revision=" + revision + ", getErrorCode()=" + getErrorCode() + "]";
  }

}
