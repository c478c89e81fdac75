/*
 * Asks for all messages, and the body is only the inherited caller object.
 */
package com.zalvenex.ws.rest.request;

public class GetAllMessagesRequest extends JSONRequest{

    public GetAllMessagesRequest(String opid, String deviceId) {
        super(opid, deviceId);
    }
}
