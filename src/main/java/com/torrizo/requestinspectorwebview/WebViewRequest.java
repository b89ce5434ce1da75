package com.torrizo.requestinspectorwebview;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request made by a WebView, as seen by {@link RequestInspectorWebViewClient}
 */
public final class WebViewRequest {
  private final RequestType type;
  private final String url;
  private final String method;
  private final String body;
  private final Map<String, String> headers;

  /**
   * A null headers map is stored as an empty map; otherwise an unmodifiable copy is kept.
   */
  public WebViewRequest(RequestType type, String url, String method, String body, Map<String, String> headers) {
    // Only headers are copied; the other values are kept as given, including nulls.
    this.type = type;
    this.url = url;
    this.method = method;
    this.body = body;
    // A copy, so later changes to the caller's map do not reach this request.
    this.headers = headers == null
        ? Collections.<String, String>emptyMap()
        : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
  }

  public RequestType getType() {
    return type;
  }

  /**
   * The exact string RequestInspectorWebViewClient uses to match a recording to a request.
   */
  public String getUrl() {
    return url;
  }

  public String getMethod() {
    return method;
  }

  /**
   * Request body, or null if there is none or it is not known
   */
  public String getBody() {
    return body;
  }

  /**
   * The map cannot be modified, and is never null.
   */
  public Map<String, String> getHeaders() {
    return headers;
  }

  @Override
  public String toString() {
    // Carries the full body and headers, so anything logging this string logs them too.
    return "WebViewRequest(type=" + type + ", url=" + url + ", method=" + method
        + ", body=" + body + ", headers=" + headers + ')';
  }
}
