/*
 * Exports an outgoing message by nesting a page object beside caller. The page holds the creation
 * time, subject, body, type, reply flag, recipients, possible answers and attachment ids, plus the
 * replied-to id for replies. Each list is copied into a JSON array one element at a time.
 */
package com.zalvenex.ws.rest.request;

import com.zalvenex.model.Attachment;
import com.zalvenex.model.OnPageMessage;

import es.dratafen.skeleton.util.GeneralUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageRequest extends JSONRequest {

    private OnPageMessage message;

    public SendMessageRequest(String opid, String deviceId, OnPageMessage message) {
        super(opid, deviceId);
        setMessage(message);
    }

    public OnPageMessage getMessage() {
        return message;
    }

    public void setMessage(OnPageMessage message) {
        this.message = message;
    }

    @Override
    public String exportToJSON() throws JSONException {
        JSONObject jo = this.exportToJSONObject();
        return jo == null ? "" : jo.toString();
    }

    @Override
    public JSONObject exportToJSONObject() throws JSONException {
        JSONObject jo = super.exportToJSONObject();

        JSONObject messageJSON = new JSONObject();
        // The message must be non-null, because every field is read from it without a check.
        messageJSON.put("createdOn", this.message.getCreatedOn());
        messageJSON.put("subject", this.message.getSubject());
        messageJSON.put("body", this.message.getBody());
        messageJSON.put("type", this.message.getMessageType());
        messageJSON.put("allowFreeTextResponse", this.message.isReplyAllowed());

        // Stays null when the list is null or empty, so the put below leaves recipients out
        // instead of sending an empty array.
        JSONArray recipients = null;
        if (!GeneralUtils.isNullOrEmpty(this.message.getRecipients())) {
            recipients = new JSONArray();

            for (String recipient : this.message.getRecipients()) {
                recipients.put(recipient);
            }
        }

        messageJSON.put("recipients", recipients);

        // Follows the same rule as recipients: no answers means no possibleAnswers key.
        JSONArray possibleAnswers = null;
        if (!GeneralUtils.isNullOrEmpty(this.message.getPossibleAnswers())) {
            possibleAnswers = new JSONArray();

            for (String answer : this.message.getPossibleAnswers()) {
                possibleAnswers.put(answer);
            }
        }
        messageJSON.put("possibleAnswers", possibleAnswers);

        // The message type must be non-null because equals is called on it. Only the exact strings
        // REPLY and REPLYALL add repliedToMessageId.
        if (this.message.getMessageType().equals("REPLY") ||
                this.message.getMessageType().equals("REPLYALL")) {
            messageJSON.put("repliedToMessageId", this.message.getRepliedMessageId());
        }

        JSONArray attachmentIds = null;
        if (!GeneralUtils.isNullOrEmpty(this.message.getAttachments())) {
            attachmentIds = new JSONArray();

            // Each attachment adds only its id, in list order, and the other attachment fields are
            // not sent.
            for (Attachment attachment : this.message.getAttachments()) {
                attachmentIds.put(attachment.getId());
            }
        }

        messageJSON.put("attachments", attachmentIds);

        jo.put("page", messageJSON);

        return jo;
    }
}
