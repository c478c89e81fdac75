/*
 * Reports a new device token by adding a newToken field, which holds the constructor's token
 * string, to the caller object.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDeviceTokenRequest extends JSONRequest {
	private String m_RegistrationId;
	public ChangeDeviceTokenRequest(String opid, String deviceId, String token) {
		super(opid, deviceId);
		m_RegistrationId = token;
	}
	
	public String getRegistrationId() {
		return m_RegistrationId;
	}
	
	@Override
	public JSONObject exportToJSONObject() throws JSONException {
		JSONObject jobj = super.exportToJSONObject();
		// The value is stored as the registration id but sent under the key newToken, and a null
		// token drops the key.
		jobj.put("newToken", getRegistrationId());
		return jobj;
	}	
}
