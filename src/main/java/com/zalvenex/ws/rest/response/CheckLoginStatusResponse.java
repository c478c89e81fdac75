/*
 * Reads the base error code and, only on success, the reply's boolean "value".
 */
package com.zalvenex.ws.rest.response;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLoginStatusResponse extends JSONResponse {

  private boolean m_Value = false;

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    // isSuccess() uses the error code that super has just set, so a failed reply needs no "value"
    // field and the value keeps false.
    if (jsonObject != null && isSuccess()) {
      m_Value = jsonObject.getBoolean("value");
    }
  }

  public boolean isValue() {
    return m_Value;
  }
}
