/*
 * Sends the app's REST calls and fills typed response objects from the server's JSON replies. Most
 * public methods join a configured base URL to a path template, create an empty response, and pass
 * both with the request to buildJSONResponse. That method encodes the request as UTF-8 JSON, sends
 * it through HttpConnectionUtil with shared timeouts and headers, and either parses a 200 reply
 * into the response or sets an error code on it. sendAttachment, getAttachment and
 * loginOneLoginAccount handle their own transport: a multipart upload, a download whose reply may
 * be JSON or a raw stream, and a call whose reply is cleaned with Html.fromHtml. All shared state
 * is static, set once in the static initializer and never changed afterwards, so the public
 * methods need no particular call order.
 */
package com.zalvenex.ws;

import android.os.Build;
import android.text.Html;

import com.zalvenex.Config;
import com.zalvenex.model.Attachment;
import com.zalvenex.ui.activity.utils.AttachmentHelper;
import com.zalvenex.ws.rest.request.AddMessageStatusRequest;
import com.zalvenex.ws.rest.request.AuthenticateOneLoginRequest;
import com.zalvenex.ws.rest.request.ChangeDevicePagerOffStatusRequest;
import com.zalvenex.ws.rest.request.ChangeDeviceTokenRequest;
import com.zalvenex.ws.rest.request.CheckLoginStatusRequest;
import com.zalvenex.ws.rest.request.ContactsRequest;
import com.zalvenex.ws.rest.request.ContactsStatusRequest;
import com.zalvenex.ws.rest.request.CreateNewAccountRequest;
import com.zalvenex.ws.rest.request.GetAllMessagesRequest;
import com.zalvenex.ws.rest.request.GetAttachmentRequest;
import com.zalvenex.ws.rest.request.GetMessageRequest;
import com.zalvenex.ws.rest.request.GetMessageStatusesRequest;
import com.zalvenex.ws.rest.request.GetOneLoginAuthenticateConfigRequest;
import com.zalvenex.ws.rest.request.GetOpenIdIdentifyRequest;
import com.zalvenex.ws.rest.request.GroupMembersRequest;
import com.zalvenex.ws.rest.request.JSONRequest;
import com.zalvenex.ws.rest.request.LoginAccountRequest;
import com.zalvenex.ws.rest.request.LoginOneLoginRequest;
import com.zalvenex.ws.rest.request.LogoutAccountRequest;
import com.zalvenex.ws.rest.request.PollerRequest;
import com.zalvenex.ws.rest.request.RecipientsRequest;
import com.zalvenex.ws.rest.request.ReplacePasswordRequest;
import com.zalvenex.ws.rest.request.ResetPasswordRequest;
import com.zalvenex.ws.rest.request.RevokeOneLoginTokenRequest;
import com.zalvenex.ws.rest.request.SendAttachmentRequest;
import com.zalvenex.ws.rest.request.SendMessageRequest;
import com.zalvenex.ws.rest.request.SendWelcomeRequest;
import com.zalvenex.ws.rest.response.AddMessageStatusResponse;
import com.zalvenex.ws.rest.response.AuthenticateOneLoginResponse;
import com.zalvenex.ws.rest.response.ChangeDevicePagerOffStatusResponse;
import com.zalvenex.ws.rest.response.ChangeDeviceTokenResponse;
import com.zalvenex.ws.rest.response.CheckLoginStatusResponse;
import com.zalvenex.ws.rest.response.ContactsResponse;
import com.zalvenex.ws.rest.response.ContactsStatusResponse;
import com.zalvenex.ws.rest.response.CreateNewAccountResponse;
import com.zalvenex.ws.rest.response.GetAllMessagesResponse;
import com.zalvenex.ws.rest.response.GetAttachmentResponse;
import com.zalvenex.ws.rest.response.GetMessageResponse;
import com.zalvenex.ws.rest.response.GetMessageStatusesResponse;
import com.zalvenex.ws.rest.response.GetOneLoginAuthenticateConfigResponse;
import com.zalvenex.ws.rest.response.GetOpenIdIdentifyOktaResponse;
import com.zalvenex.ws.rest.response.GetOpenIdIdentifyOneLoginResponse;
import com.zalvenex.ws.rest.response.GroupMembersResponse;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.ws.rest.response.LoginAccountResponse;
import com.zalvenex.ws.rest.response.LoginAccountWithOpenIdResponse;
import com.zalvenex.ws.rest.response.LoginOneLoginResponse;
import com.zalvenex.ws.rest.response.LogoutAccountResponse;
import com.zalvenex.ws.rest.response.PollerResponse;
import com.zalvenex.ws.rest.response.RecipientsResponce;
import com.zalvenex.ws.rest.response.ReplacePasswordResponse;
import com.zalvenex.ws.rest.response.ResetPasswordResponse;
import com.zalvenex.ws.rest.response.RevokeOneLoginTokenResponse;
import com.zalvenex.ws.rest.response.SendAttachmentResponse;
import com.zalvenex.ws.rest.response.SendMessageResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.StringUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionException;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;
import es.dratafen.skeleton.util.connection.SimpleMultipartEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Has only static members. Each public method creates a new response object per call and returns
 * it whatever the outcome, so failures during the exchange reach callers as error codes rather
 * than exceptions. Work done before a try block is the exception: a null id passed to
 * String.replace while building a URL throws out to the caller.
 */
public class WSManager {
    private static final String TAG = "WSManager";
    /**
     * Twenty seconds in milliseconds (20 * 1000 = 20000), used as both the connect timeout and the
     * socket read timeout in the static initializer.
     */
    private static final int CONNECTION_TIMEOUT = 20 * 1000;

    /**
     * Placeholders are filled with String.replace, which swaps every literal occurrence. The
     * braces must match the templates below exactly; a template without the placeholder passes
     * through unchanged.
     */
    private static final String GROUP_ID = "{groupId}";
    private static final String STATUS_TYPE = "{status}";
    private static final String PAGE_ID = "{pageId}";

    /**
     * Paths here are appended to the REST base URL read from Config on every call, so a change to
     * that property takes effect on the next request.
     */
    private static final String URL_PAGE_SEND = "/page/send";
    private static final String URL_PAGE_RECIPIENTS = "/page/{pageId}/recipients";
    private static final String URL_PAGE_GET = "/page/{pageId}/get";
    private static final String URL_PAGE_GET_ALL = "/page/new";
    private static final String URL_POLLER = "/poller";
    private static final String URL_PAGE_ADD_STATUS = "/page/{pageId}/status/add/{status}";
    private static final String URL_PAGE_STATUS_LIST = "/page/{pageId}/status/list";
    private static final String URL_PAGE_WELCOME = "/page/welcome";

    // Groups / Contacts URLs
    private static final String URL_CONTACTS_GET = "/contacts/get";
    private static final String URL_CONTACTS_STATUS = "/contacts/status";
    private static final String URL_CONTACTS_GROUP_GET = "/contacts/group/{groupId}";
    private static final String URL_CONTACTS_GROUP_GET_FULL = "/contacts/group/{groupId}/full";


    // Account URLs
    private static final String URL_ACCOUNT_LOGIN_OPEN_ID = "/account/openIdLogin";
    private static final String URL_ACCOUNT_LOGIN = "/account/login2";
    private static final String URL_ACCOUNT_LOGOUT = "/account/logout";

    private static final String URL_ACCOUNT_PASSWORD_CHANGE = "/account/password/change";
    private static final String URL_ACCOUNT_PASSWORD_RESET = "/account/password/reset";
    private static final String URL_ACCOUNT_CREATE = "/account/create";
    private static final String URL_ACCOUNT_DEVICE_PAGER_OFF = "/account/device/pagerOff";
    private static final String URL_ACCOUNT_LOGIN_STATUS = "/account/login/status";
    private static final String URL_ACCOUNT_DEVICE_TOKEN_CHANGE = "/account/device/token/change";

    private static final String URL_ATTACHMENT_UPLOAD = "/attachment/upload";
    private static final String URL_ATTACHMENT_DOWNLOAD = "/attachment/download";

    // OpenID URLs
    private static final String URL_OPEN_ID_IDENTITY_OKTA = "/account/openIdIdentity/okta";
    private static final String URL_OPEN_ID_IDENTITY_ONE_LOGIN = "/account/openIdIdentity/onelogin";

    private static final String URL_OPEN_ID_AUTHENTICATE_ONE_LOGIN = "/auth/oauth2/v2/token";
    /**
     * The %s is filled by String.format with the request id. For example, id "123" gives
     * "/api/1/users/123/apps", which is appended to the issuer URL rather than to a Config base.
     */
    private static final String URL_OPEN_ID_LOGIN_ONE_LOGIN = "/api/1/users/%s/apps";
    private static final String URL_OPEN_ID_ACCESS_TOKEN_REVOKE = "/auth/oauth2/revoke";

    /**
     * Shared by every request in this class. These objects are passed to HttpConnectionUtil as
     * they are, without a copy, so changing them at runtime would affect all later calls.
     */
    private static HttpParams DEFAULT_HTTP_PARAMS = new BasicHttpParams();
    private static HashMap<String, String> DEFAULT_JSON_HEADER = new HashMap<String, String>();
    /**
     * Holds a form-urlencoded content type plus fixed User-Agent and Accept-Language values. It is
     * a separate map from the JSON header, so the two sets never mix.
     */
    private static HashMap<String, String> DEFAULT_XML_HEADER = new HashMap<String, String>();

    static {
        // Runs once when the class loads, before any public method can use the params or header
        // maps.
        HttpConnectionParams.setConnectionTimeout(DEFAULT_HTTP_PARAMS, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(DEFAULT_HTTP_PARAMS, CONNECTION_TIMEOUT);
        DEFAULT_JSON_HEADER.put("Content-Type", "application/json");
        DEFAULT_XML_HEADER.put("Content-Type", "application/x-www-form-urlencoded");
        DEFAULT_XML_HEADER.put("User-Agent", "Tranz-Version-t1.914");
        DEFAULT_XML_HEADER.put("Accept-Language", "en-US");
    }

    /**
     * Accepts only status 200 with a non-null entity. A 201 or 204 reply counts as not ok, and the
     * caller then leaves the response unparsed.
     */
    private static boolean isResponseOk(HttpResponse httpResponse) {
        return httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK && httpResponse.getEntity() != null;
    }

    /**
     * Turns a response into a log summary: null gives "not valid response", a successful response
     * gives "success", and anything else gives the response's own toString.
     */
    private static String getResponseResult(JSONResponse jsonResponse) {
        return jsonResponse != null ? jsonResponse.isSuccess() ? "success" : jsonResponse.toString() : "not valid response";
    }

    /**
     * Convenience overload that passes null headers, so the request goes out with
     * DEFAULT_JSON_HEADER only.
     */
    private static void buildJSONResponse(String urlPath, JSONRequest jsonRequest, JSONResponse jsonResponse) {
        buildJSONResponse(urlPath, jsonRequest, jsonResponse, null);
    }

    /**
     * Shared JSON round trip: it encodes the request, sends it, and, on a 200 reply, strips
     * angle-bracket spans before parsing into jsonResponse. It never throws; each failure becomes
     * an error code on jsonResponse. A non-200 reply, or one with no entity, sets nothing, so the
     * response keeps the state its constructor gave it.
     */
    private static void buildJSONResponse(String urlPath, JSONRequest jsonRequest, JSONResponse jsonResponse, HashMap<String, String> headers) {
        try {
            // exportToJSON may throw JSONException, which the catch below maps to
            // ERROR_CODE_UNDEFINED before anything is sent.
            String jsonData = jsonRequest.exportToJSON();
            // Only key names are logged, so header values such as the Authorization credentials
            // added by the One Login methods are not written to the log.
            if (!GeneralUtils.isNullOrEmpty(headers)) {
                AppLog.d(TAG, "Request headers: " + headers.keySet());
            }
            AppLog.d(TAG, "Request URL: " + urlPath);
            AppLog.d(TAG, "JSON Request: " + jsonData);

            // Both branches yield UTF-8; the SDK check only chooses between the StandardCharsets
            // constant and a lookup by name. The same charset encodes the request and decodes the
            // reply.
            boolean hasKitkat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
            Charset charset;
            if (hasKitkat) {
                charset = StandardCharsets.UTF_8;
            } else {
                charset = Charset.forName("UTF-8");
            }

            byte[] jsonRequestBytes = jsonData.getBytes(charset);

            // A null headers argument selects DEFAULT_JSON_HEADER. A caller passing its own map
            // must include Content-Type itself, which is why the One Login methods copy in the
            // default map with putAll.
            HttpResponse httpResponse = HttpConnectionUtil.getHttpResponse(urlPath, 1, headers == null ? DEFAULT_JSON_HEADER : headers, DEFAULT_HTTP_PARAMS, jsonRequestBytes);
            if (isResponseOk(httpResponse)) {
                byte[] buffer = EntityUtils.toByteArray(httpResponse.getEntity());
                String result = new String(buffer, charset);
                // The lazy pattern removes each shortest "<...>" span wherever it occurs. For
                // example, "<p>{\"ok\":true}</p>" becomes "{\"ok\":true}". Any text between angle
                // brackets inside JSON string values is removed as well.
                result = result.replaceAll("\\<.*?\\>", "");
                AppLog.d(TAG, "Response: " + result);
                jsonResponse.buildFromJSON(result);
            }
        } catch (HttpConnectionException e) {
            // The specific exception types are caught before Exception so each keeps its own code.
            // Only HttpConnectionException maps to ERROR_CODE_CONNECTION_ERROR; I/O, parsing and
            // any other failure all map to ERROR_CODE_UNDEFINED.
            AppLog.e(TAG, "Connection error", e);
            jsonResponse.setErrorCode(JSONResponse.ERROR_CODE_CONNECTION_ERROR);
        } catch (IOException e) {
            AppLog.e(TAG, "I/O error", e);
            jsonResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        } catch (JSONException e) {
            AppLog.e(TAG, "Parsing response error", e);
            jsonResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        } catch (Exception e) {
            AppLog.e(TAG, "Undefined error", e);
            jsonResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        }
    }

    /**
     * Sends to /page/welcome but fills a SendMessageResponse, the same response type sendMessage
     * uses. It logs the raw error code instead of the getResponseResult summary.
     */
    public static SendMessageResponse sendWelcomeMessage(final SendWelcomeRequest sendMessageRequest) {
        AppLog.d(TAG, "request to send welcome message starts");
        SendMessageResponse sendMessageResponse = new SendMessageResponse();

        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_PAGE_WELCOME;
        buildJSONResponse(urlPath, sendMessageRequest, sendMessageResponse);

        AppLog.d(TAG, "request to send welcome message finished with error code: " + sendMessageResponse.getErrorCode());
        return sendMessageResponse;
    }

    public static SendMessageResponse sendMessage(final SendMessageRequest sendMessageRequest) {
        AppLog.d(TAG, "request to send message starts");
        SendMessageResponse sendMessageResponse = new SendMessageResponse();

        // Base URL plus "/page/send"; the message content travels only in the JSON body.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_PAGE_SEND;
        buildJSONResponse(urlPath, sendMessageRequest, sendMessageResponse);

        AppLog.d(TAG, "request to send message finished with response: " + getResponseResult(sendMessageResponse));
        return sendMessageResponse;
    }

    public static GetMessageResponse getMessage(final GetMessageRequest getMessageRequest) {
        AppLog.d(TAG, "request to get message starts");
        GetMessageResponse getMessageResponse = new GetMessageResponse();

        // For example, message id "42" turns "/page/{pageId}/get" into "/page/42/get". A null id
        // makes String.replace throw NullPointerException here, outside buildJSONResponse's try
        // block, so it reaches the caller.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_PAGE_GET.replace(PAGE_ID, getMessageRequest.getMessageId());
        buildJSONResponse(urlPath, getMessageRequest, getMessageResponse);

        AppLog.d(TAG, "request to get message finished with response: " + getResponseResult(getMessageResponse));
        return getMessageResponse;
    }

    public static GetAllMessagesResponse getAllMessages(final GetAllMessagesRequest getAllMessagesRequest) {
        AppLog.d(TAG, "request to get all messages starts");
        GetAllMessagesResponse getAllMessagesResponse = new GetAllMessagesResponse();

        // Fixed path "/page/new" with no placeholder; any filtering travels in the request body.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_PAGE_GET_ALL;
        buildJSONResponse(urlPath, getAllMessagesRequest, getAllMessagesResponse);

        AppLog.d(TAG, "request to get all messages finished with response: " + getResponseResult(getAllMessagesResponse));
        return getAllMessagesResponse;
    }

    public static PollerResponse getPoller(final PollerRequest pollerRequest) {
        AppLog.d(TAG, "request to get poller info starts");
        PollerResponse pollerResponse = new PollerResponse();

        // Polling endpoint; it goes through the same JSON round trip as every other call and
        // carries no special retry or timeout.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_POLLER;
        buildJSONResponse(urlPath, pollerRequest, pollerResponse);

        AppLog.d(TAG, "request to get poller info finished with response: " + getResponseResult(pollerResponse));
        return pollerResponse;
    }

    public static AddMessageStatusResponse addMessageStatus(final AddMessageStatusRequest addMessageStatusRequest) {
        AppLog.d(TAG, "request to add a message status starts");
        AddMessageStatusResponse addMessageStatusResponse = new AddMessageStatusResponse();

        // Both placeholders are filled in turn. For example, message id "42" with status "read"
        // gives "/page/42/status/add/read". Either value being null throws before the request is
        // sent.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_PAGE_ADD_STATUS.replace(PAGE_ID, addMessageStatusRequest.getMessageId()).replace(STATUS_TYPE, addMessageStatusRequest.getStatusType());
        buildJSONResponse(urlPath, addMessageStatusRequest, addMessageStatusResponse);

        AppLog.d(TAG, "request to add a message status finished with response: " + getResponseResult(addMessageStatusResponse));
        return addMessageStatusResponse;
    }

    public static GetMessageStatusesResponse getMessageStatuses(final GetMessageStatusesRequest getMessageStatusesRequest) {
        AppLog.d(TAG, "request to get message status list starts");
        GetMessageStatusesResponse getMessageStatusesResponse = new GetMessageStatusesResponse();

        // Same pageId substitution as getMessage, on the status list template.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_PAGE_STATUS_LIST.replace(PAGE_ID, getMessageStatusesRequest.getMessageId());
        buildJSONResponse(urlPath, getMessageStatusesRequest, getMessageStatusesResponse);

        AppLog.d(TAG, "request to get message status list finished with response: " + getResponseResult(getMessageStatusesResponse));
        return getMessageStatusesResponse;
    }

    public static ContactsResponse getContacts(final ContactsRequest contactsRequest) {
        AppLog.d(TAG, "request to get contacts list starts");
        ContactsResponse contactsResponse = new ContactsResponse();

        // Fixed path with no placeholder; the request body carries all parameters.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_CONTACTS_GET;
        buildJSONResponse(urlPath, contactsRequest, contactsResponse);

        AppLog.d(TAG, "request to get contacts list finished with response: " + getResponseResult(contactsResponse));
        return contactsResponse;
    }

    public static GroupMembersResponse getGroupMembers(final GroupMembersRequest groupMembersRequest) {
        AppLog.d(TAG, "request to get group members starts");
        GroupMembersResponse groupMembersResponse = new GroupMembersResponse();

        // The parentheses choose the template before replace runs: isMoreInfo true gives
        // "/contacts/group/{groupId}/full". Either way the uid fills {groupId}, so uid "7" yields
        // "/contacts/group/7" or "/contacts/group/7/full".
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + (groupMembersRequest.isMoreInfo() ? URL_CONTACTS_GROUP_GET_FULL : URL_CONTACTS_GROUP_GET).replace(GROUP_ID, groupMembersRequest.getUid());
        buildJSONResponse(urlPath, groupMembersRequest, groupMembersResponse);

        AppLog.d(TAG, "request to get group members finished with response: " + getResponseResult(groupMembersResponse));
        return groupMembersResponse;
    }

    /**
     * Uploads one attachment as a multipart body with a JSON "data" part followed by an
     * "attachment" file part. It bypasses buildJSONResponse because the body is not plain JSON.
     * The finally block closes all three streams whether the upload succeeds or fails.
     */
    public static SendAttachmentResponse sendAttachment(final SendAttachmentRequest sendAttachmentRequest) {
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ATTACHMENT_UPLOAD;
        SendAttachmentResponse sendAttachmentResponse = new SendAttachmentResponse();

        ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream();

        InputStream fileInputStream = null;
        ByteArrayOutputStream compressedImageStream = null;

        try {
            // An attachment with no path reaches new File or compressImage with null, and the
            // catch blocks below turn whatever is thrown into an error code.
            Attachment attachment = sendAttachmentRequest.getAttachment();
            String fieldName = attachment.getName();
            String contentType = attachment.getMimeType();

            // Image attachments not flagged internal are re-encoded in memory before upload; every
            // other attachment is streamed from its path on disk unchanged.
            if (attachment.getType().equals(Attachment.TYPE_IMAGE) && !attachment.isInternal()) {
                // The original name is replaced with "img_" plus the current millisecond count
                // plus ".jpg", so two uploads in the same millisecond get the same field name.
                fieldName = "img_" + System.currentTimeMillis() + ".jpg";
                compressedImageStream = new ByteArrayOutputStream();
                // compress the image before upload
                AttachmentHelper.compressImage(attachment.getPath(), compressedImageStream);
                // The whole compressed image is held in memory twice, once in the output buffer
                // and once in the copied byte array, until the finally block runs.
                fileInputStream = new ByteArrayInputStream(compressedImageStream.toByteArray());
            } else {
                File file = new File(attachment.getPath());
                // If the file is missing, fileInputStream stays null and is still passed to
                // addPart below; no error code is set at this step.
                if (file.exists()) {
                    fileInputStream = new FileInputStream(file);
                }
            }

            // The entity writes its parts into headerOutputStream and reports upload progress to
            // the request's listener, which may be null if the request holds none.
            SimpleMultipartEntity simpleMultipartEntity = new SimpleMultipartEntity(headerOutputStream, sendAttachmentRequest.getProgressListener());

            String jsonRequest = sendAttachmentRequest.exportToJSON();
            // The order matters: the "data" part comes first, then the file part, then the closing
            // boundary. The boundary has to be written before the entity is sent.
            simpleMultipartEntity.addPart("data", jsonRequest);
            simpleMultipartEntity.addPart("attachment", fieldName, fileInputStream, contentType);
            simpleMultipartEntity.writeLastBoundaryIfNeeds();

            HashMap<String, String> headers = new HashMap<>();
            // The boundary read from the entity must be the one its parts were written with, or
            // the server cannot split the body.
            headers.put("Content-Type", "multipart/form-data; boundary=" + simpleMultipartEntity.getBoundary());
            AppLog.d(TAG, "Request URL: " + urlPath);
            AppLog.d(TAG, "JSON Request: " + jsonRequest);
            // Uses the overload that takes an entity instead of a byte array, so the progress
            // listener sees the stream as it is sent.
            HttpResponse httpResponse = HttpConnectionUtil.getHttpResponse(urlPath, headers, DEFAULT_HTTP_PARAMS, simpleMultipartEntity);
            if (isResponseOk(httpResponse)) {
                // Decoded as UTF-8 and parsed directly; unlike buildJSONResponse, no angle-bracket
                // spans are stripped first.
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                sendAttachmentResponse.buildFromJSON(result);
            }
        } catch (HttpConnectionException e) {
            AppLog.e(TAG, "Connection error", e);
            sendAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_CONNECTION_ERROR);
        } catch (IOException e) {
            AppLog.e(TAG, "I/O error", e);
            sendAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        } catch (JSONException e) {
            AppLog.e(TAG, "Parsing response error", e);
            sendAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        } catch (Exception e) {
            AppLog.e(TAG, "Undefined error", e);
            sendAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        } finally {
            // Runs on every path, including exceptions, so buffers and any open file are released
            // once the upload attempt ends.
            GeneralUtils.closeStream(headerOutputStream);
            GeneralUtils.closeStream(fileInputStream);
            GeneralUtils.closeStream(compressedImageStream);
        }
        return sendAttachmentResponse;
    }

    /**
     * Downloads an attachment. The reply is either a JSON body, when the server sends text/plain,
     * or the file bytes, which are handed to the caller as an open stream.
     */
    public static GetAttachmentResponse getAttachment(final GetAttachmentRequest getAttachmentRequest) {
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ATTACHMENT_DOWNLOAD;
        GetAttachmentResponse getAttachmentResponse = new GetAttachmentResponse();

        try {
            String jsonData = getAttachmentRequest.exportToJSON();
            AppLog.d(TAG, "Request URL: " + urlPath);
            AppLog.d(TAG, "JSON Request: " + jsonData);

            boolean hasKitkat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
            Charset charset;
            if (hasKitkat) {
                charset = StandardCharsets.UTF_8;
            } else {
                charset = Charset.forName("UTF-8");
            }
            byte[] jsonRequestBytes = jsonData.getBytes(charset);

            // Sends the same kind of JSON body as buildJSONResponse, but inline, because the reply
            // may be binary and must not be decoded to text.
            HttpResponse httpResponse = HttpConnectionUtil.getHttpResponse(urlPath, 1, DEFAULT_JSON_HEADER, DEFAULT_HTTP_PARAMS, jsonRequestBytes);
            if (isResponseOk(httpResponse)) {
                HttpEntity httpEntity = httpResponse.getEntity();
                Header header = httpEntity.getContentType();
                // A reply without a Content-Type header is neither parsed nor streamed, so the
                // response keeps its constructed state.
                if (header != null) {
                    // A text/plain reply is treated as a JSON status or error body instead of file
                    // content.
                    if (header.getValue().contains("text/plain")) {
                        byte[] buffer = EntityUtils.toByteArray(httpEntity);
                        String jsonResponse = new String(buffer, charset);
                        getAttachmentResponse.buildFromJSON(jsonResponse);
                    } else {
                        // The stream is handed over unread and is not closed here. The caller owns
                        // it and must read and close it; getAttachmentResponse is the only holder
                        // of the connection's content after this returns.
                        InputStream inputStream = httpEntity.getContent();
                        if (inputStream != null) {
                            getAttachmentResponse.setInputData(inputStream);
                            // HttpEntity reports a negative length when the size is unknown, for
                            // example with chunked transfer, so callers should not use this value
                            // as an exact buffer size.
                            getAttachmentResponse.setFileLength(httpEntity.getContentLength());
                            // Set explicitly because no JSON is parsed on this path, so nothing
                            // else would mark the download as successful.
                            getAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_NONE);
                        } else {
                            // A null content stream is reported as a missing file rather than as a
                            // connection error.
                            getAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_FILE_DOES_NOT_EXIST);
                        }
                    }
                }
            }
        } catch (HttpConnectionException e) {
            AppLog.e(TAG, "Connection error", e);
            getAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_CONNECTION_ERROR);
        } catch (IOException e) {
            AppLog.e(TAG, "I/O error", e);
            getAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        } catch (JSONException e) {
            AppLog.e(TAG, "Parsing response error", e);
            getAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        } catch (Exception e) {
            AppLog.e(TAG, "Undefined error", e);
            getAttachmentResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
        }
        return getAttachmentResponse;
    }

    public static LoginAccountResponse loginAccount(final LoginAccountRequest loginAccountRequest) {
        AppLog.d(TAG, "request to login account starts");
        LoginAccountResponse loginAccountResponse = new LoginAccountResponse();

        // Uses the "/account/login2" path; the credentials travel in the JSON body, and the
        // outcome is logged only as the error code.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_LOGIN;
        buildJSONResponse(urlPath, loginAccountRequest, loginAccountResponse);

        AppLog.d(TAG, "request to login account finished with error code: " + loginAccountResponse.getErrorCode());
        return loginAccountResponse;
    }

    public static LogoutAccountResponse logoutAccount(final LogoutAccountRequest logoutRequest) {
        AppLog.d(TAG, "request logout account starts");
        LogoutAccountResponse logoutResponse = new LogoutAccountResponse();

        // Plain JSON round trip; ending any local session state is left to the caller.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_LOGOUT;
        buildJSONResponse(urlPath, logoutRequest, logoutResponse);

        AppLog.d(TAG, "request logout account finished with response: " + logoutResponse.getErrorCode());
        return logoutResponse;
    }

    public static ResetPasswordResponse resetPassword(final ResetPasswordRequest resetPasswordRequest) {
        AppLog.d(TAG, "request reset password starts");
        ResetPasswordResponse resetPasswordResponse = new ResetPasswordResponse();

        // Password reset and password change use separate paths and separate request and response
        // types.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_PASSWORD_RESET;
        buildJSONResponse(urlPath, resetPasswordRequest, resetPasswordResponse);

        AppLog.d(TAG, "request reset password finished with response: " + getResponseResult(resetPasswordResponse));
        return resetPasswordResponse;
    }

    public static ReplacePasswordResponse changePassword(final ReplacePasswordRequest replacePasswordRequest) {
        AppLog.d(TAG, "request change password starts");
        ReplacePasswordResponse replacePasswordResponse = new ReplacePasswordResponse();

        // Sent to "/account/password/change" with a ReplacePasswordRequest, even though the method
        // is named changePassword.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_PASSWORD_CHANGE;
        buildJSONResponse(urlPath, replacePasswordRequest, replacePasswordResponse);

        AppLog.d(TAG, "request change password finished with response: " + getResponseResult(replacePasswordResponse));
        return replacePasswordResponse;
    }

    public static CreateNewAccountResponse createAccount(final CreateNewAccountRequest createNewAccountRequest) {
        AppLog.d(TAG, "request to create a new account starts");
        CreateNewAccountResponse createNewAccountResponse = new CreateNewAccountResponse();

        // The new account's details are sent in the JSON body; the response type decides which
        // fields are read back.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_CREATE;
        buildJSONResponse(urlPath, createNewAccountRequest, createNewAccountResponse);

        AppLog.d(TAG, "request to create a new account finished with response: " + getResponseResult(createNewAccountResponse));
        return createNewAccountResponse;
    }

    public static ChangeDevicePagerOffStatusResponse sendPagerStatus(final ChangeDevicePagerOffStatusRequest changeDevicePagerOffStatusRequest) {
        AppLog.d(TAG, "request to send pager status starts");
        ChangeDevicePagerOffStatusResponse changeDevicePagerOffStatusResponse = new ChangeDevicePagerOffStatusResponse();

        // Sends the pager status as JSON; the "pagerOff" path is fixed and the state value travels
        // in the body.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_DEVICE_PAGER_OFF;
        buildJSONResponse(urlPath, changeDevicePagerOffStatusRequest, changeDevicePagerOffStatusResponse);

        AppLog.d(TAG, "request to send pager status finished with response: " + getResponseResult(changeDevicePagerOffStatusResponse));
        return changeDevicePagerOffStatusResponse;
    }

    public static CheckLoginStatusResponse checkLoginStatus(final CheckLoginStatusRequest checkLoginStatusRequest) {
        AppLog.d(TAG, "request to check login status starts");
        CheckLoginStatusResponse checkLoginStatusResponse = new CheckLoginStatusResponse();

        // Fixed path; the request body tells the server which session to check.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_LOGIN_STATUS;
        buildJSONResponse(urlPath, checkLoginStatusRequest, checkLoginStatusResponse);

        AppLog.d(TAG, "request to check login status finished with response: " + getResponseResult(checkLoginStatusResponse));
        return checkLoginStatusResponse;
    }

    public static ChangeDeviceTokenResponse sendPushRegistry(final ChangeDeviceTokenRequest changeDeviceTokenRequest) {
        AppLog.d(TAG, "request to send the push registry starts");
        ChangeDeviceTokenResponse changeDeviceTokenResponse = new ChangeDeviceTokenResponse();

        // Registers the push token through the device token change path.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_DEVICE_TOKEN_CHANGE;
        buildJSONResponse(urlPath, changeDeviceTokenRequest, changeDeviceTokenResponse);

        AppLog.d(TAG, "request to send the push registry finished with response: " + getResponseResult(changeDeviceTokenResponse));
        return changeDeviceTokenResponse;
    }

    public static ContactsStatusResponse getContactsStatus(final ContactsStatusRequest contactsStatusRequest) {
        AppLog.d(TAG, "request to get contacts status list starts");
        ContactsStatusResponse contactsStatusResponse = new ContactsStatusResponse();

        // Fixed path; any filter goes in the request body.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_CONTACTS_STATUS;
        buildJSONResponse(urlPath, contactsStatusRequest, contactsStatusResponse);

        AppLog.d(TAG, "request to get contacts status list finished with response: " + getResponseResult(contactsStatusResponse));
        return contactsStatusResponse;
    }

    public static RecipientsResponce getRecipients(final RecipientsRequest recipientsRequest) {
        AppLog.d(TAG, "request to get recipients list starts");
        RecipientsResponce recipientsResponce = new RecipientsResponce();

        // The recipients path is filled from getMsgID, unlike the other page calls, which use
        // getMessageId. A null value throws here, before the request is sent.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_PAGE_RECIPIENTS.replace(PAGE_ID, recipientsRequest.getMsgID());
        buildJSONResponse(urlPath, recipientsRequest, recipientsResponce);

        AppLog.d(TAG, "request to get recipients list finished with response: " + getResponseResult(recipientsResponce));
        return recipientsResponce;
    }

    public static GetOpenIdIdentifyOktaResponse getOpenIdIdentifyOkta(final GetOpenIdIdentifyRequest getOpenIdIdentifyOktaRequest) {
        AppLog.d(TAG, "request to get OpenId identity for the Okta");
        GetOpenIdIdentifyOktaResponse getOpenIdIdentifyOktaResponse = new GetOpenIdIdentifyOktaResponse();

        // Uses the app's own REST base; only the path and the response type differ from the One
        // Login identity call.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_OPEN_ID_IDENTITY_OKTA;
        buildJSONResponse(urlPath, getOpenIdIdentifyOktaRequest, getOpenIdIdentifyOktaResponse);

        AppLog.d(TAG, "request to get OpenId identity for the Okta finished with error code: " + getOpenIdIdentifyOktaResponse.getErrorCode());
        return getOpenIdIdentifyOktaResponse;
    }

    /**
     * Takes the same request type as loginAccount but sends it to the OpenID login path and parses
     * the reply into a different response type.
     */
    public static LoginAccountWithOpenIdResponse loginAccountOpenId(final LoginAccountRequest loginAccountRequest) {
        AppLog.d(TAG, "request to login account starts");
        LoginAccountWithOpenIdResponse loginAccountResponse = new LoginAccountWithOpenIdResponse();

        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_ACCOUNT_LOGIN_OPEN_ID;
        buildJSONResponse(urlPath, loginAccountRequest, loginAccountResponse);

        AppLog.d(TAG, "request to login account finished with error code: " + loginAccountResponse.getErrorCode());
        return loginAccountResponse;
    }

    public static GetOpenIdIdentifyOneLoginResponse getOpenIdIdentifyOneLogin(final GetOpenIdIdentifyRequest getOpenIdIdentifyOneLoginRequest) {
        AppLog.d(TAG, "request to get OpenId identity for the One Login");
        GetOpenIdIdentifyOneLoginResponse getOpenIdIdentifyOneLoginResponse = new GetOpenIdIdentifyOneLoginResponse();

        // Same request type as getOpenIdIdentifyOkta, but a different path and response type.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_SERVICE) + URL_OPEN_ID_IDENTITY_ONE_LOGIN;
        buildJSONResponse(urlPath, getOpenIdIdentifyOneLoginRequest, getOpenIdIdentifyOneLoginResponse);

        AppLog.d(TAG, "request to get OpenId identity for the One Login finished with error code: " + getOpenIdIdentifyOneLoginResponse.getErrorCode());
        return getOpenIdIdentifyOneLoginResponse;
    }

    public static GetOneLoginAuthenticateConfigResponse getOneLoginAuthenticateConfig(final GetOneLoginAuthenticateConfigRequest getOneLoginAuthenticateConfigRequest) {
        AppLog.d(TAG, "Request to get One Login authentication config");
        GetOneLoginAuthenticateConfigResponse getOneLoginAuthenticateConfigResponse = new GetOneLoginAuthenticateConfigResponse();

        // Uses a separate base URL property for One Login, not the app's REST service base.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_ONE_LOGIN_SERVICE) + URL_OPEN_ID_AUTHENTICATE_ONE_LOGIN;

        HashMap<String, String> headers = new HashMap<>();
        // Builds a Basic Authorization header from the request's username and password. putAll
        // adds only Content-Type from the defaults, so the Authorization entry is not overwritten.
        headers.put("Authorization", StringUtils.buildBasicAuthenticationHeaderValue(getOneLoginAuthenticateConfigRequest.getUserName(), getOneLoginAuthenticateConfigRequest.getPassword()));
        headers.putAll(DEFAULT_JSON_HEADER);

        buildJSONResponse(urlPath, getOneLoginAuthenticateConfigRequest, getOneLoginAuthenticateConfigResponse, headers);

        AppLog.d(TAG, "Request to get One Login authentication config finished with error code: " + getOneLoginAuthenticateConfigResponse.getErrorCode());
        return getOneLoginAuthenticateConfigResponse;
    }

    public static RevokeOneLoginTokenResponse revokeOneLoginAuthenticateConfig(final RevokeOneLoginTokenRequest revokeOneLoginTokenRequest) {
        AppLog.d(TAG, "One Login access token revocation request");
        RevokeOneLoginTokenResponse revokeOneLoginTokenResponse = new RevokeOneLoginTokenResponse();

        // Same base URL property and Basic authentication pattern as
        // getOneLoginAuthenticateConfig, on the revoke path.
        String urlPath = Config.getProperty(Config.PROPERTY_URLPATH_REST_ONE_LOGIN_SERVICE) + URL_OPEN_ID_ACCESS_TOKEN_REVOKE;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", StringUtils.buildBasicAuthenticationHeaderValue(revokeOneLoginTokenRequest.getUsername(), revokeOneLoginTokenRequest.getPassword()));
        headers.putAll(DEFAULT_JSON_HEADER);

        buildJSONResponse(urlPath, revokeOneLoginTokenRequest, revokeOneLoginTokenResponse, headers);

        AppLog.d(TAG, "One Login access token revocation request finished with error code: " + revokeOneLoginTokenResponse.getErrorCode());
        return revokeOneLoginTokenResponse;
    }

    public static AuthenticateOneLoginResponse authenticateOneLogin(final AuthenticateOneLoginRequest authenticateOneLoginRequest) {
        AppLog.d(TAG, "User authentication via One Login");
        AuthenticateOneLoginResponse authenticateOneLoginResponse = new AuthenticateOneLoginResponse();

        // The request's issuer is used as the complete URL, with no base from Config and no path
        // appended.
        String urlPath = authenticateOneLoginRequest.getIssuer();

        HashMap<String, String> headers = new HashMap<>();
        // Bearer header built from the access token; the JSON content type is added after it.
        headers.put("Authorization", StringUtils.buildBearerAuthenticationHeaderValue(authenticateOneLoginRequest.getAccessToken()));
        headers.putAll(DEFAULT_JSON_HEADER);

        buildJSONResponse(urlPath, authenticateOneLoginRequest, authenticateOneLoginResponse, headers);

        AppLog.d(TAG, "User authentication via One Login finished with error code: " + authenticateOneLoginResponse.getErrorCode());
        return authenticateOneLoginResponse;
    }

    public static LoginOneLoginResponse loginOneLoginAccount(final LoginOneLoginRequest loginOneLoginRequest) {
        AppLog.d(TAG, "User login via One Login");
        LoginOneLoginResponse loginOneLoginResponse = new LoginOneLoginResponse();

        // For example, an issuer value followed by the formatted path for id "123" gives issuer +
        // "/api/1/users/123/apps".
        String urlPath = loginOneLoginRequest.getIssuer() + String.format(URL_OPEN_ID_LOGIN_ONE_LOGIN, loginOneLoginRequest.getId());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", StringUtils.buildBearerAuthenticationHeaderValue(loginOneLoginRequest.getToken()));
        headers.putAll(DEFAULT_JSON_HEADER);

        try {
            // Calls HttpConnectionUtil directly, passing null where other calls pass a request
            // body, so the request object's JSON is never exported.
            HttpResponse httpResponse = HttpConnectionUtil.getHttpResponse(urlPath, 2, null, headers, null, null);
            if (isResponseOk(httpResponse)) {
                byte[] buffer = EntityUtils.toByteArray(httpResponse.getEntity());
                // Decoded as UTF-8 directly, without the SDK check used elsewhere.
                String result = new String(buffer, StandardCharsets.UTF_8);
                // Html.fromHtml drops markup and also decodes entities such as "&amp;" to "&"
                // before the text is parsed as JSON.
                result = Html.fromHtml(result).toString();
                AppLog.d(TAG, "Response: " + result);
                loginOneLoginResponse.buildFromJSON(result);
            }
        } catch (HttpConnectionException | IOException | JSONException e) {
            // Failures are only printed here. No error code is set, so the caller sees the
            // response as constructed, and runtime exceptions not listed in the catch reach the
            // caller.
            e.printStackTrace();
        }

        // Logs whatever error code the response holds, which after a caught failure is still its
        // initial value.
        AppLog.d(TAG, "User login via One Login finished with error code: " + loginOneLoginResponse.getErrorCode());
        return loginOneLoginResponse;
    }
}
