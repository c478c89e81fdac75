package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the statuses of one message. The messageId goes only into the URL; the body is the
 * caller block, plus "revision" when one is given.
 */
public class GetMessageStatusesRequest extends JSONRequest {

    private String messageId;
    private String revision;

    public GetMessageStatusesRequest(String opid, String deviceId, String messageId, String revision) {
        super(opid, deviceId);
        this.messageId = messageId;
        this.revision = revision;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jo = super.exportToJSONObject();
        // A null revision drops the key, so all statuses of the message are asked for.
        jo.put("revision", revision);

        return jo;
    }
}
