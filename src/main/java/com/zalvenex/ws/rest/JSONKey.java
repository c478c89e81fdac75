/*
 * String constants naming the JSON fields that the REST layer reads and writes, grouped by the
 * request or response they belong to. JSONUtils looks up fields through these names rather than
 * literal strings. Several constants share one string value (TYPE and SENDER_TYPE, NAME and
 * GROUP_NAME, the STATUSES and STATUS_LIST pair, the contact and plain first and last name keys),
 * so changing one value doesn't change the others even when they name the same field.
 */
package com.zalvenex.ws.rest;

public class JSONKey
{


    // region ==> Login fields.
    public static final String ISSUER = "issuer";

    /**
     * JSONUtils reads this key from both single-sign-on configuration objects, the one that also
     * carries a domain name and redirect URIs and the one that carries API client credentials.
     */
    public static final String CLIENT_ID = "clientId";

    public static final String USER = "user";

    /**
     * Lowercase form used inside the nested user object of an authentication response; it is a
     * different string from the camel-case keys below, so the two sets aren't interchangeable.
     */
    public static final String USER_NAME_LOWERCASE = "username";

    public static final String RESULT = "result";

    public static final String NEW_PASSWORD = "newPassword";

    // endregion


    //region ==> OneLogin filds:

    public static final String GRANT_TYPE = "grant_type";

    /**
     * Read alongside the access and refresh tokens when the token response is turned into its
     * config object.
     */
    public static final String ACCOUNT_ID = "account_id";

    public static final String CODE = "code";

    public static final String STATUS = "status";

    public static final String TOKEN_TYPE = "token_type";

    public static final String REFRESH_TOKEN = "refresh_token";

    public static final String ACCESS_TOKEN = "access_token";

    /**
     * EXPIRES_AT is read from an authentication data item and EXPIRES_IN from a token response;
     * JSONUtils reads both as strings.
     */
    public static final String EXPIRES_AT = "expires_at";

    public static final String EXPIRES_IN = "expires_in";

    public static final String CREATED_AT = "created_at";

    public static final String DATA = "data";

    public static final String PASSWORD = "password";

    public static final String USER_NAME_OR_EMAIL = "username_or_email";

    public static final String RETURN_TO_URL = "return_to_url";

    public static final String SUBDOMAIN = "subdomain";

    /**
     * Read with optLong, so a message or status without it gets a creation time of 0.
     */
    public static final String CREATED_ON = "createdOn";

    public static final String MESSAGE = "message";

    /**
     * Shared by several objects: the message type, the sender type inside the sender object, the
     * attachment type and the status type are all read through this one key.
     */
    public static final String TYPE = "type";

    /**
     * Used both for the sender's display name and for an attachment's file name, whose extension
     * JSONUtils keeps.
     */
    public static final String NAME = "name";

    public static final String ERROR = "error";

    public static final String FIRST_NAME = "firstName";

    public static final String LAST_NAME = "lastName";

    /**
     * These lowercase variants belong to the authentication user object, whereas FIRST_NAME and
     * LAST_NAME above hold the same camel-case strings as the contact keys.
     */
    public static final String FIRST_NAME_LOWERCASE = "firstname";

    public static final String LAST_NAME_LOWERCASE = "lastname";

    public static final String EMAIL = "email";

    /**
     * Identifier key for messages, attachments, statuses, recipients and identity-provider
     * records; JSONUtils reads it as a string, an int or a long depending on the object.
     */
    public static final String ID = "id";

    public static final String LOGIN_ID = "login_id";

    public static final String PROVISIONED = "provisioned";

    public static final String PERSONAL = "personal";

    public static final String ICON = "icon";

    public static final String ERROR_CODE = "errorCode";

    public static final String API_CLIENT_ID = "apiClientId";
    public static final String API_SECRET = "apiSecret";

    public static final String APP_NAME = "appName";

    // endregion


    //region ==> JSON keys

    //*****************************************JSON keys*******************************************
    public static final String OPID = "opid";
    public static final String PAGE = "page";
    /**
     * Array of messages that buildOnPageMessageList walks; PAGE holds the singular key.
     */
    public static final String PAGE_LIST = "pages";
    public static final String PAGER_OFF = "pagerOff";

    public static final String ROOT_MESSAGEID    = "rootMessageId";
    public static final String REPLIED_TO_MESSAGEID = "repliedToMessageId";


    public static final String MORE_INFO      = "moreInformation";
    public static final String SUBJECT        = "subject";
    public static final String BODY           = "body";
    public static final String COMPLETIVE     = "completive";
    /**
     * The constant name is shorter than the wire field it maps to, so search for the string, not
     * the constant name, when matching server payloads.
     */
    public static final String ALLOW_REPLY    = "allowFreeTextResponse";
    public static final String POSSIBLE_ANSWERS= "possibleAnswers";
    public static final String PHONE_NUMBER    = "phoneNumber";

    /**
     * In a status object, this points at the message the status belongs to, distinct from the
     * status's own ID.
     */
    public static final String MESSAGE_ID     = "messageId";
    public static final String TRANSPORT_TYPE = "transportType";
    public static final String PROMOTION_CODE = "promotionCode";
    public static final String AGENT_REFERRAL = "howDidYouHearAboutUs";
    public static final String PAGER_NUMBER   = "pagerNumber";
    public static final String VALUE          = "value";

    public static final String ATTACHMENT_ID  = "attachmentIdentifier";

    public static final String KEY            = "key";

    public static final String CONTACTS       = "contacts";
    public static final String RECIPIENTS     = "recipients";
    /**
     * Same string as LAST_NAME; JSONUtils uses these contact keys when building recipients.
     */
    public static final String CONTACT_LAST_NAME= "lastName";
    public static final String CONTACT_FIRST_NAME= "firstName";


    public static final String PWD            = "pwd";

    //attachments
    public static final String ATTACHMENTS = "attachments";



    //sender
    public static final String SENDER       = "sender";
    public static final String CALLER       = "caller";
    /**
     * These sender keys repeat TYPE, NAME and VALUE; the message parser reads the generic ones, so
     * the values must stay equal.
     */
    public static final String SENDER_TYPE  = "type";
    public static final String SENDER_NAME  = "name";
    public static final String SENDER_VALUE = "value";
    public static final String APP_VERSION = "applicationVersion";



    public static final String ADDRESS = "address";

    public static final String DEVICE_MODEL = "deviceModel";


    public static final String OS_VERSION = "osVersion";

    public static final String DOMAIN_NAME = "domainName";

    public static final String REDIRECT_URI = "redirectUri";

    public static final String LOGOUT_REDIRECT_URI = "logoutRedirectUri";

    //endregion


    //region ==> OPWD* commands:

    public static final String GROUPS = "groups";

    // Group Name
    public static final String GROUP_NAME = "name";

    //endregion


    //region ==> Notification Fields

    public static final String NEW_TOKEN = "newToken";

    /**
     * Kept apart from NEW_TOKEN, so a notification payload can hold both tokens side by side.
     */
    public static final String SENDING_TOKEN = "sendingToken";

    //endregion




    // ==> Request fields.
    public static final String REVISION = "revision";

    /**
     * Capitalised as "deviceId" on the wire even though the constant has no underscore.
     */
    public static final String DEVICEID = "deviceId";



    // ==> Status list fields.
    public static final String STATUSES = "statuses";


    // ==> Custom App fields.
    public static final String STATUS_LIST = "statuses";


    /**
     * Read from the first data item of an authentication response and passed into its Data object.
     */
    public static final String SESSION_TOKEN = "session_token";
}
