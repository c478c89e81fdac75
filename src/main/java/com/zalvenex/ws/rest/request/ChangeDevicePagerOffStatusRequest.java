/*
 * Reports the device's pager-off flag by adding a boolean pagerOff beside the caller object,
 * giving for example {"caller":{...},"pagerOff":true}.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDevicePagerOffStatusRequest extends JSONRequest {
	private boolean m_PagerOff;

	public ChangeDevicePagerOffStatusRequest(String opid, String deviceId, boolean pagerOff) {
		super(opid, deviceId);
		m_PagerOff = pagerOff;
	}
	
	public boolean isPagerOff() {
		return m_PagerOff;
	}
	
	@Override
	public JSONObject exportToJSONObject() throws JSONException {
		// Starting from the base object puts the flag at the top level, beside caller.
		JSONObject jobj = super.exportToJSONObject();
		jobj.put("pagerOff", isPagerOff());
		return jobj;
	}	
}
