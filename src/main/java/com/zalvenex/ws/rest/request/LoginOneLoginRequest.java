/*
 * Immutable holder for a numeric id, a token and an issuer. It does not extend JSONRequest and has
 * no JSON export.
 */
package com.zalvenex.ws.rest.request;

public class LoginOneLoginRequest  {

    private final long _id;
    private final String _token;
    private final String _issuer;

    public LoginOneLoginRequest(final long id, final String token, final String issuer) {
        this._id = id;
        this._token = token;
        this._issuer = issuer;
    }

    public long getId() {
        return _id;
    }

    public String getToken() {
        return _token;
    }

    public String getIssuer() {
        return _issuer;
    }
}
