/*
 * Immutable pair of a success flag and a message. The fields are package-private, so code in the
 * same package can read them directly.
 */
package com.zalvenex.model;

public class RevokeOneLoginAccessTokenResult {
    final boolean _isSuccess;
    final String _message;

    public RevokeOneLoginAccessTokenResult(boolean isSuccess, String message) {
        _isSuccess = isSuccess;
        _message = message;
    }

    public boolean isSuccess() {
        return _isSuccess;
    }

    public String getMessage() {
        return _message;
    }
}
