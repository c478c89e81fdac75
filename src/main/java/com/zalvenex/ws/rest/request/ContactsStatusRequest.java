/*
 * Asks for contacts status with a flat body holding only opid and pwd. The empty device id given
 * to the base is never sent, because the export builds its own object without a caller block.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsStatusRequest extends JSONRequest {
    private String m_Password;

    public ContactsStatusRequest(String opid, String password) {
        super(opid, "");
        m_Password = password;
    }
    
    public String getPassword() {
        return m_Password;
    }
    
    @Override
	public JSONObject exportToJSONObject() throws JSONException {
		JSONObject jobj = new JSONObject();

		jobj.put("opid", getOpid());
		jobj.put("pwd", getPassword());
		
		return jobj;
	}
}
