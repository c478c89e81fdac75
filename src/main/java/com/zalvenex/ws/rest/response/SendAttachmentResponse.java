package com.zalvenex.ws.rest.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to an attachment upload: {"result":{...},"attachmentIdentifier":{"id":...}}, the id the
 * page then refers to.
 */
public class SendAttachmentResponse extends JSONResponse {

  private String attachmentId;

  public String getAttachmentId() {
    return attachmentId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    // A missing identifier leaves the id null.
    JSONObject identifier = jsonObject != null ? jsonObject.optJSONObject("attachmentIdentifier") : null;
    if (identifier != null) {
      attachmentId = identifier.optString("id");
    }
  }
}
