/*
 * Reads the base error code and, on success, the message id and a recipient list that JSONUtils
 * builds.
 */
package com.zalvenex.ws.rest.response;

import com.zalvenex.model.RecipientInfo;
import com.zalvenex.ws.rest.JSONUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recipients response
 * 
 */
public class RecipientsResponce extends JSONResponse {

  private String m_MsgID;
  private List<RecipientInfo> m_RecipientsList;

  /**
   * Returns the list of recipients
   * 
   * @return
   */
  public  List<RecipientInfo> getRecipientsList() {
    return m_RecipientsList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    super.buildFromJSONObject(jsonObject);
    // On any other code, including PARSING_ERROR for a null object, both fields stay as they were,
    // which is null on a fresh instance.
    if (isSuccess()) {
      m_MsgID = jsonObject.optString("messageId");
      m_RecipientsList = JSONUtils.buildRecipientsList(jsonObject);
    }
  }
}
