/*
 * Reads only the inherited error code; it also serves as the parent of the OpenID login reply.
 */
package com.zalvenex.ws.rest.response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccountResponse extends JSONResponse {

  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
  }
}
