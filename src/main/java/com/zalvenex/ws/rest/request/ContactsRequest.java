/*
 * Asks for contacts as of a revision and authenticates with opid and password. It sends a flat
 * object with no caller block, so no device id is sent.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsRequest extends JSONRequest {
	
	private String revision;
    private String password;

    public ContactsRequest(String opid, String password, String revision) {
        // An empty device id is passed because the export below never reads it.
        super(opid, "");
        
        setPassword(password);
        setRevision(revision);
    }
    
    public String getRevision() {
    	return revision;
    }
    
    public void setRevision(String revision) {
    	this.revision = revision;
    }
    
    public String getPassword() {
    	return password;
    }
    
    public void setPassword(String password) {
    	this.password = password;
    }
    
    @Override
	public String exportToJSON() throws JSONException {
		return exportToJSONObject().toString();
	}
    
    @Override
	public JSONObject exportToJSONObject() throws JSONException {
    	// Flat layout, for example {"revision":"5","opid":"abc","pwd":...}, in which any null
    	// value drops its key.
    	JSONObject jobj = new JSONObject();
    	jobj.put("revision", getRevision());
    	jobj.put("opid", getOpid());
    	jobj.put("pwd", getPassword());
    	return jobj;
	}
    
}
