/*
 * Extends the plain login reply: the error code is read first through the base chain, then
 * JSONUtils builds the OpenID login result from the same object.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.LoginAccountWithOpenIdResult;
import com.zalvenex.ws.rest.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccountWithOpenIdResponse extends LoginAccountResponse {

  private LoginAccountWithOpenIdResult _result;

  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    setResult(JSONUtils.buildLoginAccountWithOpenIdResult(jsonObject));
  }

  /**
   * Private, so the result can be set only by parsing.
   */
  private void setResult(LoginAccountWithOpenIdResult result) {
    _result = result;
  }

  public LoginAccountWithOpenIdResult getResult() {
    return _result;
  }
}
