/*
 * Immutable holder of five strings: a domain name, a redirect URI, a client ID, an issuer and a
 * logout redirect URI, each set once by the constructor and read back through its getter.
 */
package com.zalvenex.model;

public class OktaConfig {
    private final String _domainName;
    private final String _redirectUri;
    private final String _clientId;
    private final String _issuer;
    private final String _logoutRedirectUri;

    /**
     * Stores the arguments as given, in this positional order and with no checks, so a null or
     * empty value passes straight through to the getters.
     */
    public OktaConfig(String domainName, String redirectUri, String clientId, String issuer, String logoutRedirectUri) {
        _domainName = domainName;
        _redirectUri = redirectUri;
        _clientId = clientId;
        _issuer = issuer;
        _logoutRedirectUri = logoutRedirectUri;
    }

    public String getDomainName() {
        return _domainName;
    }

    public String getRedirectUri() {
        return _redirectUri;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getIssuer() {
        return _issuer;
    }

    public String getLogoutRedirectUri() {
        return _logoutRedirectUri;
    }
}
