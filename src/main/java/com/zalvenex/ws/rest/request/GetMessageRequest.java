/*
 * Keeps a message id with a getter and a setter next to the caller identity. Both export methods
 * defer to JSONRequest, so the body is the caller object holding opid and deviceId.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageRequest extends JSONRequest {

    private String messageId;

    public GetMessageRequest(String opid, String deviceId, String messageId) {
        super(opid, deviceId);
        setMessageId(messageId);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String exportToJSON() throws JSONException {
        return super.exportToJSON();
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        return super.exportToJSONObject();
    }
}
