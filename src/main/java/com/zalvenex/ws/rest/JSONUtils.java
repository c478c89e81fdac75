/*
 * Turns org.json objects from server responses into model objects, one static builder per type.
 * List builders walk a named array and hand each element to the single-object builder, so one
 * failing element fails the whole list. Most fields use optX reads, which yield an empty string, 0
 * or false when a key is absent, while getX reads throw JSONException; only the message builder
 * and the open-id login builder can reject input, the first on a bad type or attachment, the
 * second on a missing field. Nested objects are built by private helpers and come back as null
 * when their JSON part is missing.
 */
package com.zalvenex.ws.rest;

import com.zalvenex.model.Attachment;
import com.zalvenex.model.LoginAccountWithOpenIdResult;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OktaConfig;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.OneLoginAuthenticateConfig;
import com.zalvenex.model.OneLoginAuthenticationInfo;
import com.zalvenex.model.OneLoginConfig;
import com.zalvenex.model.OneLoginLoginInfo;
import com.zalvenex.model.RecipientInfo;
import com.zalvenex.model.RevokeOneLoginAccessTokenResult;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils
{

    /**
     * Returns null only when obj is null; any other input yields a message or throws.
     */
    public static OnPageMessage buildOnPageMessage(JSONObject obj) throws JSONException
    {
        OnPageMessage message = null;
        if(obj != null)
        {
            message = new OnPageMessage();
            // A missing id becomes an empty string; the same value is stamped onto every
            // attachment as its message id.
            String id = obj.optString(JSONKey.ID);
            message.setId(id);

            JSONObject senderObj = obj.optJSONObject(JSONKey.SENDER);
            // Without a sender object the three sender fields stay at whatever OnPageMessage
            // starts with.
            if (senderObj != null)
            {
                message.setSenderType(senderObj.optString(JSONKey.TYPE));
                message.setSenderOpid(senderObj.optString(JSONKey.VALUE));
                message.setSenderName(senderObj.optString(JSONKey.NAME));
            }
            message.setCreatedOn(obj.optLong(JSONKey.CREATED_ON));
            message.setFullInfo(obj.optBoolean(JSONKey.MORE_INFO));
            message.setSubject(obj.optString(JSONKey.SUBJECT));
            message.setBody(obj.optString(JSONKey.BODY));

            // Normalised before the check, so " reply " passes as "REPLY"; a missing type becomes
            // "" and is rejected.
            String msgType = obj.optString(JSONKey.TYPE, "").trim().toUpperCase();
            // Throwing here rather than skipping means buildOnPageMessageList fails as a whole
            // when any one entry has an unknown type.
            if(!"MESSAGE".equals(msgType) && !"PAGE".equals(msgType)
                && !"REPLY".equals(msgType) && !"REPLYALL".equals(msgType)) throw new JSONException("Wrong message type: "+msgType);
            message.setMessageType(msgType);

            message.setParentMessageId(obj.optString(JSONKey.ROOT_MESSAGEID));
            message.setRepliedMessageId(obj.optString(JSONKey.REPLIED_TO_MESSAGEID));
            message.setReplyAllowed(obj.optBoolean(JSONKey.ALLOW_REPLY));


            // Always set, even empty, so callers get a list rather than null when the array is
            // absent.
            ArrayList<String> possibleAnswers = new ArrayList<String>();
            JSONArray pAnswers = obj.optJSONArray(JSONKey.POSSIBLE_ANSWERS);
            if(pAnswers != null)
            {
                for(int i = 0; i < pAnswers.length(); i++)
                    possibleAnswers.add(pAnswers.getString(i));
            }
            message.setPossibleAnswers(possibleAnswers);


            //attachments
            ArrayList<Attachment> attachments = new ArrayList<>();
            JSONArray attachJson = obj.optJSONArray(JSONKey.ATTACHMENTS);
            if(attachJson != null)
            {
                for(int i = 0; i < attachJson.length(); i++)
                {
                    // getJSONObject and getString throw when an element isn't an object or lacks
                    // an id or name, which aborts the whole message; only the type is optional.
                    JSONObject attachmentJson = attachJson.getJSONObject(i);
                    String aID = attachmentJson.getString(JSONKey.ID);
                    String aName = attachmentJson.getString(JSONKey.NAME);
                    String aType = attachmentJson.optString(JSONKey.TYPE, "");
                    // An attachment with an empty id is dropped silently instead of failing the
                    // message.
                    if(!GeneralUtils.isNullOrEmpty(aID))
                    {
                        Attachment a = new Attachment();
                        a.setId(aID);
                        a.setType(aType);
                        // The stored name joins the id with the server name's extension: id "a1"
                        // with name "scan.pdf" gives "a1.pdf", and a name with no extension gives
                        // "a1.".
                        a.setName(aID+"."+FilenameUtils.getExtension(aName));
                        a.setMessageId(id);
                        attachments.add(a);
                    }
                }
            }
            message.setAttachments(attachments);
        }

        return message;
    }

    /**
     * json must be non-null; a missing or non-array "pages" field gives an empty list.
     */
    public static List<OnPageMessage> buildOnPageMessageList(JSONObject json) throws JSONException
    {
        List<OnPageMessage> messages = new ArrayList<>();

        JSONArray array = json.optJSONArray(JSONKey.PAGE_LIST);
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                // Each element must be a JSON object, else getJSONObject throws;
                // buildOnPageMessage may throw too.
                OnPageMessage message = buildOnPageMessage(array.getJSONObject(i));
                messages.add(message);
            }
        }

        return messages;
    }

    public static List<MessageStatus> buildMessageStatusList(JSONObject json) throws JSONException
    {
        List<MessageStatus> statuses = new ArrayList<>();

        // Reads "statuses"; an absent array yields an empty list, not null.
        JSONArray array = json.optJSONArray(JSONKey.STATUSES);
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                MessageStatus status = buildMessageStatus(array.getJSONObject(i));
                statuses.add(status);
            }
        }

        return statuses;
    }

    /**
     * No field is validated, so a status with missing keys comes back with empty strings and a
     * creation time of 0.
     */
    public static MessageStatus buildMessageStatus(JSONObject jsonObject) throws JSONException
    {
        MessageStatus messageStatus = new MessageStatus();
        messageStatus.setId(jsonObject.optString(JSONKey.ID));
        messageStatus.setMessageId(jsonObject.optString(JSONKey.MESSAGE_ID));
        messageStatus.setOpid(jsonObject.optString(JSONKey.OPID));
        messageStatus.setType(jsonObject.optString(JSONKey.TYPE));
        messageStatus.setCreatedOn(jsonObject.optLong(JSONKey.CREATED_ON));

        return messageStatus;
    }

    public static List<RecipientInfo> buildRecipientsList(JSONObject json)
            throws JSONException
    {
        List<RecipientInfo> recipients = new ArrayList<>();

        // Contact List.
        JSONArray array = json.optJSONArray(JSONKey.RECIPIENTS);
        // Missing "recipients" yields an empty list.
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                RecipientInfo recipientInfo = buildRecipientInfo(array.getJSONObject(i));
                recipients.add(recipientInfo);
            }
        }

        return recipients;
    }

    public static RecipientInfo buildRecipientInfo(JSONObject json) throws JSONException
    {
        // Every field defaults to an empty string, so a recipient is built even from an empty
        // object.
        String id = json.optString(JSONKey.ID);
        String firstName  = json.optString(JSONKey.CONTACT_FIRST_NAME);
        String lastName = json.optString(JSONKey.CONTACT_LAST_NAME);
        String pager = json.optString(JSONKey.PAGER_NUMBER);

        return new RecipientInfo(id, firstName, lastName, pager);
    }


    /**
     * Builds the identity-provider config from five string fields, each empty when absent.
     */
    public static OktaConfig buildOktaConfig(JSONObject json) throws JSONException
    {
        String domainName = json.optString(JSONKey.DOMAIN_NAME);
        String redirectUri = json.optString(JSONKey.REDIRECT_URI);
        String clientId = json.optString(JSONKey.CLIENT_ID);
        String issuer = json.optString(JSONKey.ISSUER);
        String logoutRedirectUri = json.optString(JSONKey.LOGOUT_REDIRECT_URI);

        return new OktaConfig(domainName, redirectUri, clientId, issuer, logoutRedirectUri);
    }

    //region ==> OneLogin namespace

    public static OneLoginConfig buildOneLoginConfig(JSONObject json) throws JSONException
    {
        // The API credentials are read as plain strings next to the client id; none is required.
        String clientId = json.optString(JSONKey.CLIENT_ID);
        String issuer = json.optString(JSONKey.ISSUER);
        String apiClientId = json.optString(JSONKey.API_CLIENT_ID);
        String apiSecret = json.optString(JSONKey.API_SECRET);
        String appName = json.optString(JSONKey.APP_NAME);

        return new OneLoginConfig(clientId,
                issuer, apiClientId, apiSecret, appName);
    }

    public static OneLoginAuthenticateConfig
                        buildOneLoginAuthenticateConfig(JSONObject json) throws JSONException
    {
        // All six token fields are read as strings, including the numeric-sounding creation and
        // expiry values.
        String accessToken = json.optString(JSONKey.ACCESS_TOKEN);
        String createdAt = json.optString(JSONKey.CREATED_AT);
        String expiresIn = json.optString(JSONKey.EXPIRES_IN);
        String refreshToken = json.optString(JSONKey.REFRESH_TOKEN);
        String tokenType = json.optString(JSONKey.TOKEN_TYPE);
        String accountId = json.optString(JSONKey.ACCOUNT_ID);

        return new OneLoginAuthenticateConfig(accessToken, createdAt,
                expiresIn, refreshToken, tokenType, accountId);
    }

    public static RevokeOneLoginAccessTokenResult
                        buildRevokeOneLoginAccessTokenResult(JSONObject json) throws JSONException
    {
        // A missing error flag reads as false, so an empty object looks like success.
        boolean error = json.optBoolean(JSONKey.ERROR);
        String message = json.optString(JSONKey.MESSAGE);

        return new RevokeOneLoginAccessTokenResult(error, message);
    }

    public static OneLoginAuthenticationInfo
                        buildOneLoginAuthenticationInfo(JSONObject json) throws JSONException
    {
        // Only the first element of the data array is used; extra elements are ignored.
        JSONArray dataJson = json.optJSONArray(JSONKey.DATA);
        JSONObject statusJson = json.optJSONObject(JSONKey.STATUS);

        // optJSONObject(0) gives null for an empty array or a non-object first element, which
        // leaves Data null.
        JSONObject firstData = dataJson == null
                                                ? null
                                                : dataJson.optJSONObject(0);

        // Data and Status are each null when their part of the JSON is missing, so callers must
        // check both.
        OneLoginAuthenticationInfo.Data infoData = firstData == null ? null : buildOneLoginAuthenticationInfoData(firstData);
        OneLoginAuthenticationInfo.Status status = statusJson == null
                                                ? null
                                                : buildOneLoginAuthenticationInfoStatus(statusJson);

        return new OneLoginAuthenticationInfo(infoData, status);
    }


    public static OneLoginLoginInfo buildOneLoginLoginInfo(JSONObject json) throws JSONException
    {
        JSONArray dataJson = json.optJSONArray(JSONKey.DATA);
        JSONObject statusJson = json.optJSONObject(JSONKey.STATUS);

        JSONObject firstData = dataJson == null
                                        ? null
                                        : dataJson.optJSONObject(0);

        // Mirrors the authentication-info builder: first data element only, null parts when
        // absent.
        OneLoginLoginInfo.Data infoData = firstData == null
                    ? null
                    : buildOneLoginLoginInfoData(firstData);

        OneLoginLoginInfo.Status status = statusJson == null
                    ? null
                    : buildOneLoginLoginInfoStatus(statusJson);

        return new OneLoginLoginInfo(infoData, status);
    }

    // Utilities
    private static OneLoginAuthenticationInfo.Data
                        buildOneLoginAuthenticationInfoData(JSONObject json) throws JSONException
    {
        // A missing user object gives a null User inside Data rather than an empty one.
        JSONObject userJson = json.optJSONObject(JSONKey.USER);
        String expiredAt = json.optString(JSONKey.EXPIRES_AT);
        String returnToURL = json.optString(JSONKey.RETURN_TO_URL);
        String status = json.optString(JSONKey.STATUS);
        String sessionToken = json.optString(JSONKey.SESSION_TOKEN);

        OneLoginAuthenticationInfo.Data.User user = userJson == null
                                                    ? null
                                                    : buildOneLoginAuthenticationInfoDataUser(userJson);
        return new OneLoginAuthenticationInfo.Data(expiredAt,
                returnToURL, user, status, sessionToken);
    }

    private static OneLoginAuthenticationInfo.Data.User
                        buildOneLoginAuthenticationInfoDataUser(JSONObject json) throws JSONException
    {
        // Here the id is read as an int and defaults to 0, while the login data builder reads its
        // id as a long.
        int id = json.optInt(JSONKey.ID);
        String lastName = json.optString(JSONKey.LAST_NAME_LOWERCASE);
        String firstName = json.optString(JSONKey.FIRST_NAME_LOWERCASE);
        String username = json.optString(JSONKey.USER_NAME_LOWERCASE);
        String email = json.optString(JSONKey.EMAIL);

        return new OneLoginAuthenticationInfo.Data.User(id,
                lastName, firstName, username, email);
    }

    private static OneLoginAuthenticationInfo.Status
                        buildOneLoginAuthenticationInfoStatus(JSONObject json) throws JSONException
    {
        String message = json.optString(JSONKey.MESSAGE);
        boolean error = json.optBoolean(JSONKey.ERROR);
        String type = json.optString(JSONKey.TYPE);
        int code = json.optInt(JSONKey.CODE);

        return new OneLoginAuthenticationInfo.Status(message, error, type, code);
    }


    private static OneLoginLoginInfo.Data
                        buildOneLoginLoginInfoData(JSONObject json) throws JSONException
    {

        // optLong gives 0 for a missing id; provisioned is read as a string rather than a boolean.
        long id = json.optLong(JSONKey.ID);
        String name = json.optString(JSONKey.NAME);
        String icon = json.optString(JSONKey.ICON);
        String provisioned = json.optString(JSONKey.PROVISIONED);
        String loginId = json.optString(JSONKey.LOGIN_ID);
        boolean personal = json.optBoolean(JSONKey.PERSONAL);

        return new OneLoginLoginInfo.Data(id, name,
                icon, provisioned, loginId, personal);
    }

    private static OneLoginLoginInfo.Status
                            buildOneLoginLoginInfoStatus(JSONObject json) throws JSONException
    {
        // Same fields as the authentication status, but passed to the constructor in a different
        // order.
        boolean error = json.optBoolean(JSONKey.ERROR);
        int code = json.optInt(JSONKey.CODE);
        String type = json.optString(JSONKey.TYPE);
        String message = json.optString(JSONKey.MESSAGE);

        return new OneLoginLoginInfo.Status(error, code, type, message);
    }

    //endregion

    public static LoginAccountWithOpenIdResult
            buildLoginAccountWithOpenIdResult(JSONObject json) throws JSONException
    {
        // Unlike the other builders, getString throws JSONException when opid or key is missing.
        String opid = json.getString(JSONKey.OPID);
        String key = json.getString(JSONKey.KEY);

        return new LoginAccountWithOpenIdResult(opid, key);
    }

}
