/*
 * Reads the base error code, then builds a single message from the nested "page" object through
 * JSONUtils.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ws.rest.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageResponse extends JSONResponse {

  private OnPageMessage message;

  public OnPageMessage getMessage() {
    return message;
  }

  public void setMessage(OnPageMessage message) {
    this.message = message;
  }

  @Override
  public void buildFromJSON(String jsonString) throws JSONException {
    buildFromJSONObject(new JSONObject(jsonString));

  }

  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    // optJSONObject returns null when "page" is missing, and that null is passed to JSONUtils
    // unchanged.
    setMessage(JSONUtils.buildOnPageMessage(jsonObject.optJSONObject("page")));
  }
}
