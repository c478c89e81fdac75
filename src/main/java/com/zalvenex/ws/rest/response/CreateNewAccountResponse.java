/*
 * Reads only the inherited error code; the override just delegates to the base parsing.
 */
package com.zalvenex.ws.rest.response;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewAccountResponse extends JSONResponse {

  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
  }
}
