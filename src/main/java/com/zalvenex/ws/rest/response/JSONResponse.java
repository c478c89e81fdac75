/*
 * Base for every reply type here: it keeps the server's error code and parses it from the "result"
 * object. buildFromJSON turns a string into a JSONObject and calls buildFromJSONObject, which
 * subclasses override and, when they want the error code, extend through super. isSuccess() and
 * isWrongCredentials() then compare that code to fixed strings.
 */
package com.zalvenex.ws.rest.response;

import es.dratafen.skeleton.util.json.JSONBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONResponse implements JSONBuilder {

  /**
   * Error codes getted from responses
   */
  public static final String ERROR_CODE_NONE = "NONE";
  public static final String ERROR_CODE_CONNECTION_ERROR = "CONNECTION_ERROR";
  public static final String ERROR_CODE_EMAIL_ALREADY_IN_USE = "EMAIL_ALREADY_IN_USE";
  public static final String ERROR_CODE_OPID_ALREADY_IN_USE = "OPID_ALREADY_IN_USE";
  public static final String ERROR_CODE_NON_EXISTING_RECIPIENT = "NON_EXISTING_RECIPIENT";
  public static final String ERROR_CODE_NO_DATA = "NO_DATA";
  public static final String ERROR_CODE_PARSING_ERROR = "PARSING_ERROR";
  public static final String ERROR_CODE_SERVER_ERROR = "SERVER_ERROR";
  public static final String ERROR_CODE_WRONG_CREDENTIALS = "WRONG_CREDENTIALS";
  /**
   * Codes are matched by exact string, and some values differ from their constant names; this one
   * carries an ERROR_ prefix, for example.
   */
  public static final String ERROR_CODE_USER_SUSPENDED = "ERROR_USER_SUSPENDED";
  public static final String ERROR_CODE_ACCOUNT_IS_BLOCKED = "ERROR_ACCOUNT_IS_BLOCKED";
  public static final String ERROR_CODE_PASSWORD_TEMPORARY = "ERROR_PASSWORD_TEMPORARY";
  public static final String ERROR_CODE_TEMP_PASSWORD_EXPIRED = "ERROR_TEMP_PASSWORD_EXPIRED";
  public static final String ERROR_CODE_UNDEFINED = "UNDEFINED";
  public static final String ERROR_CODE_FILE_DOES_NOT_EXIST = "FILE_DOES_NOT_EXIST";
  public static final String ERROR_CODE_WRONG_FORMAT = "WRONG_FORMAT";
  public static final String EMAIL_DOES_NOT_EXIST = "EMAIL_DOES_NOT_EXIST";
  public static final String ACCOUNT_IS_NOT_ACTIVE = "ACCOUNT_IS_NOT_ACTIVE";
  public static final String ACCOUNT_IS_INDIVIDUAL = "ACCOUNT_IS_INDIVIDUAL";

  /**
   * JSon result error code
   */
  private String errorCode = ERROR_CODE_UNDEFINED;

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * Builds this response from a JSON string
   *
   * @param jsonString
   * @throws JSONException
   */
  @Override
  public void buildFromJSON(String jsonString) throws JSONException {
    // The call dispatches dynamically, so a subclass override of buildFromJSONObject runs;
    // malformed text throws JSONException before that.
    buildFromJSONObject(new JSONObject(jsonString));
  }

  /**
   * Completes the result with the result object of the response
   *
   * @param jsonObject
   * @throws JSONException
   */
  @Override
  public void buildFromJSONObject(JSONObject jsonObject) throws JSONException {
    if (jsonObject != null) {
      // getJSONObject throws JSONException when "result" is missing, which leaves the previous
      // error code in place. For example, {"result":{"errorCode":"NONE"}} sets NONE and makes
      // isSuccess() true.
      JSONObject result = jsonObject.getJSONObject("result");
      if (result != null) {
        setErrorCode(result.getString("errorCode"));
      }
    } else {
      setErrorCode(ERROR_CODE_PARSING_ERROR);
    }
  }


  /**
   * Indicates if the request was completed successfully
   *
   * @return
   */
  public boolean isSuccess() {
    // Any other value, including the initial UNDEFINED, counts as failure.
    return ERROR_CODE_NONE.equals(getErrorCode());
  }

  /**
   * Indicates if the user's credentials are wrong
   *
   * @return
   */
  public boolean isWrongCredentials() {
    // Compares exactly to WRONG_CREDENTIALS, so it is false for the suspended or blocked codes.
    return ERROR_CODE_WRONG_CREDENTIALS.equals(getErrorCode());
  }
}
