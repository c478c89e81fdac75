/*
 * Sets a new password by adding newPassword to the caller object, giving
 * {"caller":{...},"newPassword":...}. A null password drops that key.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplacePasswordRequest extends JSONRequest {
	private String m_Password;
	public ReplacePasswordRequest(String opid, String deviceId, String password) {
		super(opid, deviceId);
		m_Password = password;
	}
	
	public String getPassword() {
		return m_Password;
	}
	
	@Override
	public JSONObject exportToJSONObject() throws JSONException {
		JSONObject jobj = super.exportToJSONObject();
		jobj.put("newPassword", getPassword());
		return jobj;
	}	
}
