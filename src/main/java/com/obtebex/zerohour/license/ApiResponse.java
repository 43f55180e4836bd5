/*
 * Wraps one HTTP reply as a status code and a JSON body, reads its optional error and message
 * fields, and treats any 2xx status as success.
 */
package com.obtebex.zerohour.license;

import org.json.JSONObject;

public final class ApiResponse {
  public int         statusCode;
  public JSONObject  body = new JSONObject();

  public final String getError() {
    return body.optString("error", "");
  }

  public final String getMessage(String fallback) {
    return body.optString("message", fallback);
  }

  public final boolean isSuccess() {
    return statusCode >= 200 && statusCode < 300;
  }
}
