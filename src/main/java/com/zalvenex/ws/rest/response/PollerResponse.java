/*
 * Reads one poll reply: the base error code, then new messages and message statuses that JSONUtils
 * builds from the same object, then the revision string. toString reports only the revision and
 * the error code, not the lists.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ws.rest.JSONUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PollerResponse extends JSONResponse {

  private List<OnPageMessage> messages;
  private List<MessageStatus> statuses;
  private String revision;

  public List<OnPageMessage> getMessages() {
    return messages;
  }

  public void setMessages(List<OnPageMessage> messages) {
    this.messages = messages;
  }

  public List<MessageStatus> getStatuses() {
    return statuses;
  }

  public void setStatuses(List<MessageStatus> statuses) {
    this.statuses = statuses;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  public void buildFromJSON(String string) throws JSONException {
    buildFromJSONObject(new JSONObject(string));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    // The error code is set before the lists are built, so it is kept even if a list builder
    // throws.
    super.buildFromJSONObject(jsonObject);
    setMessages(JSONUtils.buildOnPageMessageList(jsonObject));
    setStatuses(JSONUtils.buildMessageStatusList(jsonObject));
    // optString gives an empty string when "revision" is absent.
    setRevision(jsonObject.optString("revision"));
  }

  @Override
  public String toString() {
    return "PollerResponse [revision=" + getRevision() + ", getErrorCode()=" + getErrorCode() + "]";
  }

}
