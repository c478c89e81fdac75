/*
 * Stores the configuration that JSONUtils builds from the whole reply, and returns it through its
 * getter.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OneLoginAuthenticateConfig;
import com.zalvenex.ws.rest.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOneLoginAuthenticateConfigResponse extends JSONResponse {

  private OneLoginAuthenticateConfig _oneLoginAuthenticateConfig;

  /**
   * The base parsing is skipped, so the error code stays UNDEFINED on a fresh instance and
   * isSuccess() returns false unless a caller sets it.
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    setOneLoginAuthenticateConfig(JSONUtils.buildOneLoginAuthenticateConfig(jsonObject));
  }

  public void setOneLoginAuthenticateConfig(OneLoginAuthenticateConfig oneLoginAuthenticateConfig) {
    _oneLoginAuthenticateConfig = oneLoginAuthenticateConfig;
  }

  public OneLoginAuthenticateConfig getOneLoginAuthenticateConfig() {
    return _oneLoginAuthenticateConfig;
  }
}
