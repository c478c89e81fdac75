/*
 * Keeps a message id for a recipients lookup. Both exports defer to JSONRequest, so the body holds
 * only opid and deviceId under caller.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipientsRequest extends JSONRequest {
	private String m_MsgID;

	public RecipientsRequest(String opid, String deviceId, String msgID) {
		super(opid, deviceId);
		m_MsgID = msgID;
	}
	
	public String getMsgID() {
		return m_MsgID;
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
