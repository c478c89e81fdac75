/*
 * Immutable pair of an opid and a key, both set once by the constructor and only read afterwards;
 * nulls are stored as given.
 */
package com.zalvenex.model;

public class LoginAccountWithOpenIdResult {
    private final String _opid;
    private final String _key;

    public LoginAccountWithOpenIdResult(String opid, String key) {
        _opid = opid;
        _key = key;
    }

    public String getOpid() {
        return _opid;
    }

    public String getKey() {
        return _key;
    }
}
