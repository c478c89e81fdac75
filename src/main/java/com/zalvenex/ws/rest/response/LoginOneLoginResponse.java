/*
 * Stores the login info that JSONUtils builds from the whole reply object.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OneLoginLoginInfo;
import com.zalvenex.ws.rest.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOneLoginResponse extends JSONResponse {
  private OneLoginLoginInfo _oneLoginLoginInfo;

  /**
   * Skips the base parsing, so the error code stays UNDEFINED on a new instance and isSuccess()
   * stays false.
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    setOneLoginLoginInfo(JSONUtils.buildOneLoginLoginInfo(jsonObject));
  }

  public void setOneLoginLoginInfo(OneLoginLoginInfo oneLoginLoginInfo) {
    _oneLoginLoginInfo = oneLoginLoginInfo;
  }

  public OneLoginLoginInfo getOneLoginLoginInfo() {
    return _oneLoginLoginInfo;
  }
}
