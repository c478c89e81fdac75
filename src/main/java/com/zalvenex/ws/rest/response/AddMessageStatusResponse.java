/*
 * Carries only the inherited error code and adds no fields of its own.
 */
package com.zalvenex.ws.rest.response;

public class AddMessageStatusResponse extends JSONResponse {
}
