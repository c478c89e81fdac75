/*
 * Asks for one attachment by adding an attachmentIdentifier object with the attachment's id beside
 * caller, for example {"caller":{...},"attachmentIdentifier":{"id":...}}.
 */
package com.zalvenex.ws.rest.request;

import com.zalvenex.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAttachmentRequest extends JSONRequest {
    private Attachment attachment;

    public GetAttachmentRequest(String opid, String deviceId, Attachment attachment) {
        super(opid, deviceId);
        setAttachment(attachment);
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public String exportToJSON() throws JSONException {
        JSONObject jo = exportToJSONObject();
        return jo == null ? "" : jo.toString();
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jo = super.exportToJSONObject();
        JSONObject attachmentIdentifierJO = new JSONObject();
        attachmentIdentifierJO.put("id", this.attachment.getId());
        jo.put("attachmentIdentifier", attachmentIdentifierJO);

        return jo;
    }
}
