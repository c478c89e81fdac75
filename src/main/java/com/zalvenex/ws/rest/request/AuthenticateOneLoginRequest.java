/*
 * Holds an access token, issuer, login name, password and subdomain for an authentication call.
 * The body is a flat object with only username_or_email, password and subdomain, and it has no
 * caller block. The token and issuer are reachable only through their getters.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateOneLoginRequest extends JSONRequest {

    private final String _accessToken;
    private final String _issuer;
    private final String _usernameOrEmail;
    private final String _password;
    private final String _subdomain;


    public AuthenticateOneLoginRequest(final String accessToken, final String issuer, final String usernameOrEmail, final String password, final String subdomain) {
        // Both base fields stay null, and the override below builds a fresh object that never
        // reads them.
        super(null, null);
        this._accessToken = accessToken;
        this._issuer = issuer;
        this._usernameOrEmail = usernameOrEmail;
        this._password = password;
        this._subdomain = subdomain;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public String getIssuer() {
        return _issuer;
    }

    public String getUsernameOrEmail() {
        return _usernameOrEmail;
    }

    public String getPassword() {
        return _password;
    }

    public String getSubdomain() {
        return _subdomain;
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        // With org.json, putting a null value removes the key, so any null argument leaves its key
        // out of the body.
        JSONObject jobj = new JSONObject();
        jobj.put ("username_or_email", _usernameOrEmail);
        jobj.put ("password", _password);
        jobj.put ("subdomain", _subdomain);

        return jobj;
    }



}
