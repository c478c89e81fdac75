/*
 * Polls for changes since a revision by adding a top-level revision string beside caller, for
 * example {"caller":{...},"revision":"12"}.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class PollerRequest extends JSONRequest {

    private String revision;

    public PollerRequest(String opid, String deviceId, String revision) {
        super(opid, deviceId);
        setRevision(revision);
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    public String exportToJSON() throws JSONException {
        JSONObject jo = this.exportToJSONObject();
        return jo == null ? "" : jo.toString();
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jo = super.exportToJSONObject();
        // The revision is read from the field directly, and a null revision drops the key so that
        // only the caller block is left.
        jo.put("revision", revision);

        return jo;
    }
}
