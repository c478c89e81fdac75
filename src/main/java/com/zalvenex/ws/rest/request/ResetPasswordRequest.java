/*
 * Asks for a password reset, and the body is only the inherited caller object.
 */
package com.zalvenex.ws.rest.request;

public class ResetPasswordRequest extends JSONRequest {

    public ResetPasswordRequest(String opid, String deviceId) {
        super(opid, deviceId);
    }
}
