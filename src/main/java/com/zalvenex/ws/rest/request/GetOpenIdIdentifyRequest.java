/*
 * Looks up an identity by email, and the body is a flat object with just an email key and no
 * caller block.
 */
package com.zalvenex.ws.rest.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOpenIdIdentifyRequest extends JSONRequest {

    private String _email;

    public GetOpenIdIdentifyRequest(final String email) {
        super(null, null);
        _email = email;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jobj = new JSONObject();
        // A null email removes the key and leaves {}.
        jobj.put("email", getEmail());

        return jobj;
    }


}
