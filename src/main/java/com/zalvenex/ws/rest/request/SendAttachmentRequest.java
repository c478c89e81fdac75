package com.zalvenex.ws.rest.request;

import com.zalvenex.model.Attachment;

import es.dratafen.skeleton.util.connection.ProgressUpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one attachment. This JSON is the "data" part of the multipart upload; the file itself,
 * its name and content type travel in the "attachment" part. The listener is told the upload
 * progress.
 */
public class SendAttachmentRequest extends JSONRequest {

    private Attachment attachment;
    private ProgressUpdateListener progressListener;

    public SendAttachmentRequest(String opid, String deviceId, Attachment attachment) {
        super(opid, deviceId);
        this.attachment = attachment;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public ProgressUpdateListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressUpdateListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Gives {"caller":{...},"type":...}. The type (IMAGE, AUDIO, VIDEO, ...) is sent because the
     * content type of the file part does not tell every type apart.
     */
    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jo = super.exportToJSONObject();
        jo.put("type", this.attachment.getType());

        return jo;
    }
}
