/*
 * Holds the authentication info that JSONUtils builds from the whole reply object, and exposes it
 * through a getter.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OneLoginAuthenticationInfo;
import com.zalvenex.ws.rest.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateOneLoginResponse extends JSONResponse {
  private OneLoginAuthenticationInfo _oneLoginAuthenticationInfo;

  /**
   * Skips the base parsing, so the error code keeps its default of UNDEFINED and isSuccess() stays
   * false unless a caller sets it.
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    setOneLoginAuthenticationInfo(JSONUtils.buildOneLoginAuthenticationInfo(jsonObject));
  }

  public void setOneLoginAuthenticationInfo(OneLoginAuthenticationInfo oneLoginAuthenticationInfo) {
    _oneLoginAuthenticationInfo = oneLoginAuthenticationInfo;
  }

  public OneLoginAuthenticationInfo getOneLoginAuthenticationInfo() {
    return _oneLoginAuthenticationInfo;
  }
}
