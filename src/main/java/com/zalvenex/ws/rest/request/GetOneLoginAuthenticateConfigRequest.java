/*
 * Holds a user name and a password, with null opid and deviceId in the base. The body is the
 * single pair grant_type=client_credentials, and the credentials never appear in it, being
 * reachable only through the getters.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOneLoginAuthenticateConfigRequest extends JSONRequest {

    private static final String GRANT_TYPE = "client_credentials";
    private final String _userName;
    private final String _password;

    public GetOneLoginAuthenticateConfigRequest(final String userName, final String password) {
        super(null, null);
        this._userName = userName;
        this._password = password;
    }

    public String getUserName() {
        return _userName;
    }

    public String getPassword() {
        return _password;
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put ("grant_type", GRANT_TYPE);

        return jobj;
    }




}
