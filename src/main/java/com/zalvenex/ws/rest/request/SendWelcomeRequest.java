/*
 * Asks for a welcome message by adding a fixed type of PAGE to the caller object, giving
 * {"caller":{...},"type":"PAGE"}.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class SendWelcomeRequest extends JSONRequest {

    public SendWelcomeRequest(String opid, String deviceId) {
        super(opid, deviceId);
    }

    @Override
    public String exportToJSON() throws JSONException {
        JSONObject jo = this.exportToJSONObject();
        return jo == null ? "" : jo.toString();
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jo = super.exportToJSONObject();
        // The type is constant, and no constructor argument changes it.
        jo.put("type", "PAGE");

        return jo;
    }
}
