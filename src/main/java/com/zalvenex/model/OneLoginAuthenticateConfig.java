/*
 * Immutable holder for a token response: access and refresh tokens, token type, creation time,
 * lifetime and account ID, laid out as in the JSON shape in the field comment. Every value is a
 * string set once by the constructor.
 */
package com.zalvenex.model;

public class OneLoginAuthenticateConfig {

    /***
     * {
     *   "access_token": "<ACCESS_TOKEN>",
     *   "created_at": <CREATED_AT>,
     *   "expires_in": <EXPIRES_IN>,
     *   "refresh_token": "<REFRESH_TOKEN>",
     *   "token_type": "bearer",
     *   "account_id": <ACCOUNT_ID>
     * }
     */
    private final String _accessToken;
    /**
     * Kept as a string although the JSON shape gives a bare number; the same holds for the
     * lifetime and the account ID, so callers must parse them before doing arithmetic.
     */
    private final String _createdAt;
    private final String _expiresIn;
    private final String _refreshToken;
    private final String _tokenType;
    private final String _accountId;

    /**
     * Parameters follow the key order of the JSON shape and are stored without checks.
     */
    public OneLoginAuthenticateConfig(String accessToken, String createdAt, String expiresIn, String refreshToken, String tokenType, String accountId) {
        _accessToken = accessToken;
        _createdAt = createdAt;
        _expiresIn = expiresIn;
        _refreshToken = refreshToken;
        _tokenType = tokenType;
        _accountId = accountId;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public String getCreatedAt() {
        return _createdAt;
    }

    public String getExpiresIn() {
        return _expiresIn;
    }

    public String getRefreshToken() {
        return _refreshToken;
    }

    public String getTokenType() {
        return _tokenType;
    }

    public String getAccountId() {
        return _accountId;
    }
}
