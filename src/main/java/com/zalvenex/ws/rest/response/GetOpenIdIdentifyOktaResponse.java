/*
 * Reads the base error code, then stores the configuration that JSONUtils builds from the same
 * object.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OktaConfig;
import com.zalvenex.ws.rest.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOpenIdIdentifyOktaResponse extends JSONResponse {

  private OktaConfig _oktaConfig;

  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    // Unlike the OneLogin configuration replies, this one reads result.errorCode first, so
    // isSuccess() reflects the reply.
    super.buildFromJSONObject(jsonObject);
    setOktaConfig(JSONUtils.buildOktaConfig(jsonObject));
  }

  public void setOktaConfig(OktaConfig oktaConfig) {
    _oktaConfig = oktaConfig;
  }

  public OktaConfig getOktaConfig() {
    return _oktaConfig;
  }
}
