/*
 * Reads the base error code, then the reply's "email" string into the email address field.
 */
package com.zalvenex.ws.rest.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordResponse extends JSONResponse {

  private String m_EmailAddress;

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    if (jsonObject != null) {
      // getString throws JSONException if "email" is absent, even when the error code is not NONE.
      m_EmailAddress = jsonObject.getString("email");
    }
  }

  public String getEmailAddress() {
    return m_EmailAddress;
  }

}
