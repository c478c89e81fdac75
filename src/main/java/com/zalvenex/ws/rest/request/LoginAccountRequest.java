/*
 * Logs a device in by adding the client version, OS release, transport type, password and
 * registration id to the caller object. The registration id is sent under sendingToken.
 */
package com.zalvenex.ws.rest.request;

import android.os.Build;

import com.zalvenex.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccountRequest extends JSONRequest {

    private String m_registrationId;
    private String m_password;

    public LoginAccountRequest(String opid, String deviceId, String registrationId, String password) {
        super(opid, deviceId);

        m_registrationId = registrationId;
        m_password = password;
    }

    public String getPassword() {
        return m_password;
    }

    public String getRegistrationId() {
        return m_registrationId;
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jobj = super.exportToJSONObject();
        // The application version is a literal here, whereas CheckLoginStatusRequest builds it
        // from the package version name and code.
        jobj.put("applicationVersion", "3.25.51");
        jobj.put("osVersion", Build.VERSION.RELEASE);
        jobj.put("transportType", Config.getTransportTypeName());
        jobj.put("password", getPassword());
        jobj.put("sendingToken", getRegistrationId());

        return jobj;
    }
}
