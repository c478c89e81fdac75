package com.zalvenex.ws.rest.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to sending a page (also used for the welcome page): the id the server gave the message
 * and, with NON_EXISTING_RECIPIENT, the OPIDs it rejected.
 */
public class SendMessageResponse extends JSONResponse {

  private String messageId;
  private List<String> recipients = new ArrayList<String>();

  public String getMessageId() {
    return messageId;
  }

  /**
   * The rejected recipients; empty unless the server named some.
   */
  public List<String> getRecipients() {
    return recipients;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    // Both keys are optional: a missing "messageId" gives "" and missing "recipients" no names.
    if (jsonObject != null) {
      messageId = jsonObject.optString("messageId");
      JSONArray array = jsonObject.optJSONArray("recipients");
      if (array != null) {
        for (int i = 0; i < array.length(); i++) {
          recipients.add(array.getString(i));
        }
      }
    }
  }
}
