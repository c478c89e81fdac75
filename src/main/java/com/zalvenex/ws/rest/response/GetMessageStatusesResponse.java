/*
 * Reads the base error code, then a status list that JSONUtils builds from the top-level object,
 * then the reply's revision string.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.MessageStatus;
import com.zalvenex.ws.rest.JSONUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageStatusesResponse extends JSONResponse {

  private String revision;
  private List<MessageStatus> statuses;

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  public List<MessageStatus> getStatuses() {
    return statuses;
  }

  public void setStatuses(List<MessageStatus> statuses) {
    this.statuses = statuses;
  }

  /**
   * Parses the string and dispatches to the override below, in the same way as the inherited
   * method.
   */
  public void buildFromJSON(String jsonString) throws JSONException {
    buildFromJSONObject(new JSONObject(jsonString));
  }

  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    setStatuses(JSONUtils.buildMessageStatusList(jsonObject));
    // optString yields an empty string when "revision" is absent, so a reply without it still
    // leaves a non-null revision.
    setRevision(jsonObject.optString("revision"));
  }

}
