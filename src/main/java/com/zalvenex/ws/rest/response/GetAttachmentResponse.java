/*
 * Holds a data stream and its length, both set by the caller; it adds no JSON parsing, so only the
 * inherited behavior applies.
 */
package com.zalvenex.ws.rest.response;

import java.io.InputStream;

public class GetAttachmentResponse extends JSONResponse {

  private InputStream inputData;

  private long fileLength;

  public InputStream getInputData() {
    return inputData;
  }

  public void setInputData(InputStream inputData) {
    this.inputData = inputData;
  }

  public long getFileLength() {
    return fileLength;
  }

  public void setFileLength(long fileLength) {
    this.fileLength = fileLength;
  }
}
