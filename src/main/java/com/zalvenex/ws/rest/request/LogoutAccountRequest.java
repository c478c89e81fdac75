/*
 * Logs out, and the body is only the inherited caller object.
 */
package com.zalvenex.ws.rest.request;

public class LogoutAccountRequest extends JSONRequest {

    public LogoutAccountRequest(String opid, String deviceId) {
        super(opid, deviceId);
    }
}
