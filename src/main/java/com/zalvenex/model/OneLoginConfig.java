/*
 * Immutable holder for five string settings given once to the constructor and read back through
 * getters. Nothing checks the values, so null or empty strings pass through unchanged.
 */
package com.zalvenex.model;

public class OneLoginConfig {

    private final String _clientId;
    private final String _issuer;
    private final String _apiClientId;
    private final String _apiSecret;
    private final String _appName;

    /**
     * Arguments are stored in the order given, and all five are strings, so swapping two at a call
     * site still compiles.
     */
    public OneLoginConfig(String clientId, String issuer, String apiClientId, String apiSecret, String appName) {
        _clientId = clientId;
        _issuer = issuer;
        _apiClientId = apiClientId;
        _apiSecret = apiSecret;
        _appName = appName;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getIssuer() {
        return _issuer;
    }

    public String getApiClientId() {
        return _apiClientId;
    }

    public String getApiSecret() {
        return _apiSecret;
    }

    public String getAppName() {
        return _appName;
    }
}
