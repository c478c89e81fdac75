/*
 * Revokes an access token with the flat body {"access_token":...} and no caller block, since opid
 * and deviceId are null. The username and password are kept for the getters only and are never
 * serialised.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RevokeOneLoginTokenRequest extends JSONRequest {

    private final String _accessToken;
    private final String _username;
    private final String _password;

    public RevokeOneLoginTokenRequest(final String accessToken, final String username, final String password) {
        super(null, null);
        this._accessToken = accessToken;
        this._username = username;
        this._password = password;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }


    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jobj = new JSONObject();
        // A null token removes the key and leaves {}.
        jobj.put("access_token", _accessToken);

        return jobj;
    }


}
