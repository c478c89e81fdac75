package com.zalvenex.ws.rest.response;

import com.zalvenex.model.RevokeOneLoginAccessTokenResult;
import com.zalvenex.ws.rest.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RevokeOneLoginTokenResponse extends JSONResponse {

  private RevokeOneLoginAccessTokenResult _revokeOneLoginAccessTokenResult;

  /**
   * Skips the base parse, as the other One Login replies do (they have no "result" object), so the
   * error code stays UNDEFINED. Only the built result reflects the response.
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    setRevokeOneLoginAccessTokenResult(JSONUtils.buildRevokeOneLoginAccessTokenResult(jsonObject));
  }

  public void setRevokeOneLoginAccessTokenResult(RevokeOneLoginAccessTokenResult revokeOneLoginAccessTokenResult) {
    _revokeOneLoginAccessTokenResult = revokeOneLoginAccessTokenResult;
  }

  public RevokeOneLoginAccessTokenResult getRevokeOneLoginAccessTokenResult() {
    return _revokeOneLoginAccessTokenResult;
  }
}
