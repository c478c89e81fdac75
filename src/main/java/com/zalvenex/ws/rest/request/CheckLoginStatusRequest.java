/*
 * Builds a login-status check whose body is the caller object plus a snapshot of the client
 * environment. That snapshot is read from the application context and the device helpers each time
 * the request is exported.
 */
package com.zalvenex.ws.rest.request;

import android.content.Context;

import com.zalvenex.Config;
import com.zalvenex.OnPageApp;

import es.dratafen.skeleton.util.GeneralUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLoginStatusRequest extends JSONRequest {

    public CheckLoginStatusRequest(String opid, String deviceId) {
        super(opid, deviceId);
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jobj = super.exportToJSONObject();
        // These values are gathered at export time, not at construction, so every export reads the
        // current installation.
        Context context = OnPageApp.getAppContext();

        // Joins the version name and the version code with a dot, so name "2.1" with code 14 gives
        // "2.1.14".
        String applicationVersion = GeneralUtils.getVersionName(context) + "." + GeneralUtils.getVersionCode(context);
        String osVersion = GeneralUtils.getDeviceOsVersion();
        String deviceModel = GeneralUtils.getDeviceModel();

        jobj.put("applicationVersion", applicationVersion);
        jobj.put("osVersion", osVersion);
        jobj.put("deviceModel", deviceModel);
        jobj.put("transportType", Config.getTransportTypeName());

        return jobj;
    }
}
