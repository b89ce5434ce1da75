/*
 * Lets a subclass see the method, body and headers of requests that a WebView alone reports only
 * by URL. At each page start, a script wraps fetch, the XMLHttpRequest open, setRequestHeader and
 * send methods, form submit events and HTMLFormElement.submit. Each wrapper reports its request to
 * the bridge registered under INTERFACE_NAME before calling the wrapped code. The bridge stores a
 * WebViewRequest in a list shared across threads and capped at MAX_RECORDED. When the WebView
 * later asks about a URL, shouldInterceptRequest takes the newest entry recorded for that URL, or
 * builds an HTML entry from the WebView's own data, and passes it to the overridable two-argument
 * method.
 */
package com.torrizo.requestinspectorwebview;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewClient that records fetch, XMLHttpRequest and form requests made by the page, so that
 * {@link #shouldInterceptRequest(WebView, WebViewRequest)} sees their method, body and headers.
 */
public class RequestInspectorWebViewClient extends WebViewClient {
  /** Name under which {@link RequestInspectionInterface} is added to the WebView */
  public static final String INTERFACE_NAME = "RequestInspection";

  /** Recorded requests kept at most; older ones are dropped first */
  private static final int MAX_RECORDED = 100;

  /** Hooks fetch, XMLHttpRequest and form submission; installs once per page. */
  static final String INTERCEPTION_SCRIPT = "(function(){'use strict';"
      + "if(window.__requestInspectorInstalled)return;window.__requestInspectorInstalled=true;"
      + "function ri(){return window." + INTERFACE_NAME + ";}"
      + "function abs(u){try{var x=new URL(String(u),document.baseURI);x.hash='';return x.href;}"
      + "catch(e){return String(u);}}"
      + "function hd(h){var o={};if(!h)return o;try{"
      + "if(typeof h.forEach==='function'&&!Array.isArray(h)){h.forEach(function(v,k){o[k]=String(v);});}"
      + "else if(Array.isArray(h)){h.forEach(function(p){o[p[0]]=String(p[1]);});}"
      + "else{for(var k in h)o[k]=String(h[k]);}}catch(e){}return o;}"
      + "function bd(b){if(b==null)return null;if(typeof b==='string')return b;try{"
      + "if(b instanceof URLSearchParams)return b.toString();"
      + "if(b instanceof FormData){var o={};b.forEach(function(v,k){o[k]=typeof v==='string'?v:v.name;});"
      + "return JSON.stringify(o);}return JSON.stringify(b);}catch(e){return String(b);}}"
      + "var of=window.fetch;if(of){window.fetch=function(input,init){try{var o=init||{},u,m='GET',h={};"
      + "if(typeof Request!=='undefined'&&input instanceof Request){u=input.url;m=input.method;h=hd(input.headers);}"
      + "else{u=input;}if(o.method)m=o.method;var ih=hd(o.headers);for(var k in ih)h[k]=ih[k];"
      + "ri().recordFetch(abs(u),String(m).toUpperCase(),bd(o.body),JSON.stringify(h));}catch(e){}"
      + "return of.apply(this,arguments);};}"
      + "var XP=XMLHttpRequest.prototype,xo=XP.open,xh=XP.setRequestHeader,xs=XP.send;"
      + "XP.open=function(m,u){this.__ri={m:String(m||'GET').toUpperCase(),u:abs(u),h:{}};"
      + "return xo.apply(this,arguments);};"
      + "XP.setRequestHeader=function(k,v){if(this.__ri)this.__ri.h[k]=String(v);return xh.apply(this,arguments);};"
      + "XP.send=function(b){var r=this.__ri;if(r){try{ri().recordXhr(r.u,r.m,bd(b),JSON.stringify(r.h));}"
      + "catch(e){}}return xs.apply(this,arguments);};"
      + "function rf(f,s){try{var g=function(n){return s&&s.hasAttribute&&s.hasAttribute('form'+n)?"
      + "s.getAttribute('form'+n):f.getAttribute(n);};"
      + "var m=String(g('method')||'GET').toUpperCase(),u=new URL(g('action')||document.location.href,document.baseURI),"
      + "t=String(g('enctype')||'application/x-www-form-urlencoded').toLowerCase(),o={},fd=new FormData(f);"
      + "if(s&&s.name)fd.append(s.name,s.value||'');"
      + "fd.forEach(function(v,k){o[k]=typeof v==='string'?v:v.name;});u.hash='';"
      + "if(m!=='POST'){m='GET';t='application/x-www-form-urlencoded';u.search=new URLSearchParams(fd).toString();}"
      + "ri().recordFormSubmission(u.href,m,JSON.stringify(o),'{}',t);}catch(e){}}"
      + "document.addEventListener('submit',function(e){rf(e.target,e.submitter);},true);"
      + "var fs=HTMLFormElement.prototype.submit;"
      + "HTMLFormElement.prototype.submit=function(){rf(this,null);return fs.apply(this,arguments);};"
      + "})();";

  private final RequestInspectorOptions options;
  /**
   * Filled by bridge calls and drained by shouldInterceptRequest, which run on threads other than
   * the UI thread, so every access goes through the list's lock.
   */
  private final List<WebViewRequest> recordedRequests = Collections.synchronizedList(new ArrayList<WebViewRequest>());

  public RequestInspectorWebViewClient(WebView webView) {
    this(webView, new RequestInspectorOptions());
  }

  public RequestInspectorWebViewClient(WebView webView, RequestInspectorOptions options) {
    // A null options object throws NullPointerException with the message "options".
    this.options = Objects.requireNonNull(options, "options");
    // The bridge must be added before any page loads so the injected script finds
    // window.RequestInspection.
    webView.addJavascriptInterface(new RequestInspectionInterface(this), INTERFACE_NAME);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    String extra = options.getExtraJavaScriptToInject();
    // The script sets a window flag and returns early if it is already set, so one page never gets
    // its hooks twice. The optional extra script is appended and runs in the same evaluation,
    // after the hooks are installed.
    view.evaluateJavascript(INTERCEPTION_SCRIPT + (extra == null ? "" : extra), null);
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    String url = request.getUrl().toString();
    // Recorded URLs have their fragment removed by the script, so a matching URL must have no
    // fragment either.
    WebViewRequest webViewRequest = takeRecordedRequest(url);
    if (webViewRequest == null) {
      // Requests no hook reported, such as navigations, images and scripts, are passed on as HTML
      // with no body and the WebView's own method and headers.
      webViewRequest = new WebViewRequest(RequestType.HTML, url, request.getMethod(), null, request.getRequestHeaders());
    }
    return shouldInterceptRequest(view, webViewRequest);
  }

  /**
   * Override to inspect or answer a request; returning null lets the WebView load it normally.
   */
  public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest webViewRequest) {
    // The default passes every request through unchanged.
    return null;
  }

  private void record(WebViewRequest request) {
    // The add and the trim must happen under one lock, or another thread could see or remove
    // entries between them.
    synchronized (recordedRequests) {
      recordedRequests.add(request);
      // Drops the oldest entries first; entries whose URL the WebView never asks about would
      // otherwise pile up.
      while (recordedRequests.size() > MAX_RECORDED) {
        recordedRequests.remove(0);
      }
    }
  }

  /** Removes and returns the most recent request recorded for the URL, or null */
  private WebViewRequest takeRecordedRequest(String url) {
    // Iterating a synchronized list needs the explicit lock, because get and remove are separate
    // calls.
    synchronized (recordedRequests) {
      // Scanning from the end finds the newest match, so two fetches of the same URL are taken
      // newest first, one per WebView request.
      for (int i = recordedRequests.size() - 1; i >= 0; i--) {
        if (Objects.equals(recordedRequests.get(i).getUrl(), url)) {
          return recordedRequests.remove(i);
        }
      }
    }
    return null;
  }

  static Map<String, String> parseHeaders(String headersJson) {
    Map<String, String> headers = new LinkedHashMap<>();
    // A null string yields an empty, modifiable map, never null.
    if (headersJson == null)
      return headers;
    try {
      JSONObject json = new JSONObject(headersJson);
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        headers.put(key, json.optString(key));
      }
    } catch (JSONException e) {
      // Invalid JSON gives an empty map rather than a partial one.
      headers.clear();
    }
    return headers;
  }

  /** Turns the JSON object of form fields into the body the form encoding would send */
  static String formBody(String fieldsJson, String encType) {
    // Only url-encoded forms are rewritten. The type is trimmed and lower-cased, so
    // "application/x-www-form-urlencoded; charset=UTF-8" also matches. Multipart and text/plain
    // forms keep the field JSON as the body.
    if (fieldsJson == null || encType == null
        || !encType.trim().toLowerCase().startsWith("application/x-www-form-urlencoded"))
      return fieldsJson;
    try {
      JSONObject json = new JSONObject(fieldsJson);
      StringBuilder body = new StringBuilder();
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (body.length() > 0)
          body.append('&');
        // Keys and values are UTF-8 form-encoded; for example {"q":"a b&c"} becomes "q=a+b%26c".
        body.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
            .append(URLEncoder.encode(json.optString(key), StandardCharsets.UTF_8));
      }
      return body.toString();
    } catch (JSONException e) {
      // Unparsable field JSON is returned as-is instead of failing the recording.
      return fieldsJson;
    }
  }

  private static String methodOrGet(String method) {
    // A null or empty method becomes "GET"; any other value is kept, already upper-cased by the
    // script.
    return method == null || method.isEmpty() ? "GET" : method;
  }

  /**
   * Object the injected script calls, added to the WebView as {@value #INTERFACE_NAME}
   */
  public static final class RequestInspectionInterface {
    /**
     * Calls are forwarded to this client's record.
     */
    private final RequestInspectorWebViewClient client;

    /**
     * Package-private, so only the client creates the bridge it registers.
     */
    RequestInspectionInterface(RequestInspectorWebViewClient client) {
      this.client = client;
    }

    @JavascriptInterface
    public void recordFetch(String url, String method, String body, String headersJson) {
      // The script merges Request headers with init headers, init values taking precedence, before
      // sending them as JSON.
      client.record(new WebViewRequest(RequestType.FETCH, url, methodOrGet(method), body, parseHeaders(headersJson)));
    }

    @JavascriptInterface
    public void recordXhr(String url, String method, String body, String headersJson) {
      client.record(new WebViewRequest(RequestType.XML_HTTP, url, methodOrGet(method), body, parseHeaders(headersJson)));
    }

    /**
     * The script always passes "{}" for headers, so form requests carry no headers. File fields
     * arrive as their file names. For a non-POST form the script puts the fields into the URL
     * query and forces the url-encoded type.
     */
    @JavascriptInterface
    public void recordFormSubmission(String url, String method, String body, String headersJson, String encType) {
      client.record(new WebViewRequest(RequestType.FORM, url, methodOrGet(method), formBody(body, encType),
          parseHeaders(headersJson)));
    }
  }
}
