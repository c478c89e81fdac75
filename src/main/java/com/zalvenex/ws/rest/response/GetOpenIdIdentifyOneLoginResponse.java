/*
 * Stores the configuration that JSONUtils builds from the whole reply.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.OneLoginConfig;
import com.zalvenex.ws.rest.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOpenIdIdentifyOneLoginResponse extends JSONResponse {

  private OneLoginConfig _oneLoginConfig;

  /**
   * No base parsing runs, so the error code keeps its default and isSuccess() is false after this
   * build alone.
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    setOneLoginConfig(JSONUtils.buildOneLoginConfig(jsonObject));
  }

  public void setOneLoginConfig(OneLoginConfig oneLoginConfig) {
    _oneLoginConfig = oneLoginConfig;
  }

  public OneLoginConfig getOneLoginConfig() {
    return _oneLoginConfig;
  }
}
