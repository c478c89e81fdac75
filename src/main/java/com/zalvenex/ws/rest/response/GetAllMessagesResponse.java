/*
 * Reads the base error code, then has JSONUtils build the message list from the same top-level
 * object.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ws.rest.JSONUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAllMessagesResponse extends JSONResponse {
  private List<OnPageMessage> messages;

  public List<OnPageMessage> getMessages() {
    return messages;
  }

  public void setMessages(List<OnPageMessage> messages) {
    this.messages = messages;
  }

  public void buildFromJSON(String jsonString) throws JSONException {
    buildFromJSONObject(new JSONObject(jsonString));
  }

  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    // Runs before the list is built; a null object gets PARSING_ERROR here and is still passed on
    // to JSONUtils.
    super.buildFromJSONObject(jsonObject);
    setMessages(JSONUtils.buildOnPageMessageList(jsonObject));

  }
}
