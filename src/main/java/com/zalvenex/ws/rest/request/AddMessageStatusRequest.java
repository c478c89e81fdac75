/*
 * Keeps a message id and a status type next to the caller identity. Both export overrides hand off
 * to JSONRequest, so the body is only {"caller":{"opid":...,"deviceId":...}}.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMessageStatusRequest extends JSONRequest {

    private String messageId;
    private String statusType;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String id) {
        this.messageId = id;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String status) {
        this.statusType = status;
    }

    /**
     * The base constructor stores opid and deviceId first, and then the two setters fill the local
     * fields.
     */
    public AddMessageStatusRequest(String opid, String deviceId, String messageId, String statusType) {
        super(opid, deviceId);
        setMessageId(messageId);
        setStatusType(statusType);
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
