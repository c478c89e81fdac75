/*
 * Keeps a group uid and a moreInfo flag beside the caller identity. Export is inherited unchanged,
 * so the JSON holds only the caller object, and the two fields are read through their getters.
 */
package com.zalvenex.ws.rest.request;

public class GroupMembersRequest extends JSONRequest {

    private String uid;
    private boolean moreInfo;

    public GroupMembersRequest(String opid, String deviceId, String uid, boolean moreInfo) {
        super(opid, deviceId);
        this.uid = uid;
        this.moreInfo = moreInfo;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isMoreInfo() {
        return moreInfo;
    }

    public void setMoreInfo(boolean moreInfo) {
        this.moreInfo = moreInfo;
    }
}
