/*
 * Reads the base error code, then the boolean "value" field, which stays false for a null object.
 */
package com.zalvenex.ws.rest.response;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutAccountResponse extends JSONResponse {

  private boolean m_Value = false;

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    if (jsonObject != null) {
      // Read whatever the error code is, so a reply that lacks "value" throws JSONException.
      m_Value = jsonObject.getBoolean("value");
    }
  }

  public boolean isValue() {
    return m_Value;
  }
}
