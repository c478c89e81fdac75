/*
 * Base for these requests, storing opid and deviceId and exporting them as a nested caller object.
 * Subclasses either extend that object in exportToJSONObject or replace it completely.
 * exportToJSON turns whichever object results into a string.
 */
package com.zalvenex.ws.rest.request;

import es.dratafen.skeleton.util.json.JSONExporter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONRequest implements JSONExporter {
	private String deviceId;
	private String opid;

    public JSONRequest(String opid, String deviceId) {
        setOpid(opid);
        setDeviceId(deviceId);
    }
    
    public String getOpid() {
		return opid;
	}

    public void setOpid(String opid) {
        this.opid = opid;
    }

    public String getDeviceId() {
		return deviceId;
	}

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    
    @Override
	public String exportToJSON() throws JSONException {
		JSONObject jo = exportToJSONObject();
		// Falls back to an empty string if an override returns null.
		return jo != null? jo.toString() : "";
	}
    
    @Override
	public JSONObject exportToJSONObject() throws JSONException {
		JSONObject jo = new JSONObject();

		JSONObject jsonCaller = new JSONObject();
		jsonCaller.put("opid", getOpid());
		jsonCaller.put("deviceId", getDeviceId());

		jo.put("caller", jsonCaller);
		return jo;
	}
}
