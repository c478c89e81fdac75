/*
 * Carries the sign-up details for a new account and exports them as one flat object. The opid is
 * stored both in the base and in its own field, and getOpid is overridden to return the local
 * copy. A later setOpid call on the base therefore does not change what is exported.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewAccountRequest extends JSONRequest {

	private String m_firstName;
	private String m_lastName;
	private String m_email;
	private String m_phone;
	private String m_opid;
	private String m_password;
	private String m_howDidYouHearAboutUs;
	
    /**
     * The base receives the opid and an empty device id, but no caller block is ever built from
     * them.
     */
    public CreateNewAccountRequest(String firstName, String lastName, String email, String phone, String opid, String password, String howDidYouHear) {
        super(opid, "");
        m_firstName = firstName;
        m_lastName = lastName;
        m_email = email;
        m_phone = phone;
        m_opid = opid;
        m_password = password;
        m_howDidYouHearAboutUs = howDidYouHear;        
    }
    
    public String getFirstName() {
    	return m_firstName;
    }
    
    public String getLastName() {
    	return m_lastName;
    }
    
    public String getEmail() {
    	return m_email;
    }
    
    public String getPhone() {
    	return m_phone;
    }
    
    /**
     * Returns the copy set in the constructor and ignores the base field.
     */
    @Override
    public String getOpid() {
    	return m_opid;
    }
    
    public String getPassword() {
    	return m_password;
    }
    
    /**
     * Returns the howDidYouHear argument given to the constructor.
     */
    public String getAgentRefferal() {
    	return m_howDidYouHearAboutUs;
    }
    
    @Override
	public JSONObject exportToJSONObject() throws JSONException {
    	JSONObject jobj = new JSONObject();
        jobj.put("opid", getOpid());
        jobj.put("password", getPassword());
        jobj.put("firstName", getFirstName());
        jobj.put("lastName", getLastName());
        jobj.put("email", getEmail());
        jobj.put("phoneNumber", getPhone());
        // These fixed empty strings keep both keys in every body, whereas null fields would have
        // their keys dropped by put.
        jobj.put("address", "");
        jobj.put("howDidYouHearAboutUs", getAgentRefferal());
        jobj.put("promotionCode", "");
		return jobj;
	}
}
