/*
 * Runs the app's main screen: one web view that loads the bundled login page, with native bridges
 * and routing for requests and navigation. onCreate does the setup in order. It opens preferences
 * and the database, picks the orientation from the screen size, requests storage permission,
 * records whether the device is online, and then builds the web view. The request-inspecting
 * client serves thumbnails and content files from device storage. While offline, it also answers
 * login, curriculum and activity-logging API calls from the local database. The navigation
 * handlers open payment and iframe links in dialogs, send live-class and meeting links to other
 * activities, and load the app's own pages in place. The userId and userName fields are filled
 * from intercepted requests, and syncData later passes userId to the sync task.
 */
package com.bridelin.eduapp.mobile;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrizo.requestinspectorwebview.RequestInspectorWebViewClient;
import com.torrizo.requestinspectorwebview.WebViewRequest;
import com.bridelin.eduapp.R;
import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.preferences.AppPreferences;
import com.bridelin.eduapp.tasks.PageActivityTask;
import com.bridelin.eduapp.user.User;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;
import com.bridelin.eduapp.util.StringUtils;
import com.bridelin.eduapp.js.FirebaseInterface;
import com.bridelin.eduapp.js.LoginInterface;
import com.bridelin.eduapp.liveclass.LiveClassActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends Activity {

	/**
	 * Request code that links openFileChooser's startActivityForResult to the matching branch in
	 * onActivityResult.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;

	/**
	 * Request code sent with every permission request made in this class.
	 */
	private static final int PERMISSION_REQUEST_STORAGE = 24687;

	private static final String TAG = MainActivity.class.getSimpleName();

	private WebView webView;

	/**
	 * Video-capable chrome client built with the main and video layouts; it also turns the page's
	 * file-input requests into a native chooser.
	 */
	private VideoEnabledWebChromeClient chromeClient;

	/**
	 * Pending callback from the page's file input. It is set in onShowFileChooser and cleared in
	 * onActivityResult once it has been answered, so it receives one value per request.
	 */
	private ValueCallback<Uri[]> fileCallback;

	/**
	 * Holds the payment or iframe dialog opened most recently. Each new dialog replaces the
	 * reference, and the button listeners dismiss whatever dialog this field holds when they are
	 * clicked.
	 */
	private Dialog dialog;

	private Button iframeButton;

	private WebView iframeWebView;

	private Button paymentButton;

	private WebView paymentWebView;

	/**
	 * Registered in onCreate and unregistered in onDestroy when it is non-null.
	 */
	private ConnectivityReceiver connectivityReceiver = null;

	private boolean permissionChecked = false;

	/**
	 * Landscape by default and switched to portrait on small phones; it is applied only when the
	 * splash drawable exists.
	 */
	private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

	/**
	 * Tells the splash-hide runnable to release the orientation lock once the splash is gone.
	 */
	private boolean smallScreen = false;

	/**
	 * Zero means unknown. The offline handlers copy the first positive id they see and keep it, so
	 * later requests carrying a different id do not replace it.
	 */
	private int userId = 0;

	/**
	 * Empty until an offline validateuser request fills it from the database record.
	 */
	private String userName = "";

	/**
	 * Passed to every sync task; it ignores both cancellation and results.
	 */
	private EmptySyncListener syncListener = new EmptySyncListener();

	private AppPreferences preferences = null;

	@Override
	public void onActivityResult(final int reqCode, final int resCode, final Intent intent) {
		// Only the file-chooser request code is handled; any other code leaves the method without
		// effect.
		if (reqCode == FILECHOOSER_RESULTCODE) {
			if (fileCallback == null)
				return;
			// A missing intent or a result code other than RESULT_OK gives null. The callback
			// still has to be answered so that the page's file input can be used again.
			Uri result = intent == null || resCode != RESULT_OK ? null : intent.getData();
			if (result == null) {
				fileCallback.onReceiveValue(null);
			} else {
				Uri[] uriArray = new Uri[1];
				uriArray[0] = result;
				fileCallback.onReceiveValue(uriArray);
			}
			// Cleared so the same callback is never given a second value.
			fileCallback = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first walks the web view's own history, and leaves the activity only when there is
		// nothing left to go back to.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Timber.d("savedInstanceState :" + savedInstanceState);
		super.onCreate(savedInstanceState);

		preferences = AppUtils.createHelper(getApplicationContext());
		try {
			if (!StringUtils.isBlank(preferences.getString("uriTree"))) {
				Uri.parse(preferences.getString("uriTree"));
			}
		} catch (Exception exc) {
		}
		// Opened before the web view exists, because the request interceptors below call
		// DatabaseAdapter.getInstance() on every offline API call.
		DatabaseAdapter.open(getApplicationContext(), AppConstants.hostKey);

		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		// Physical size in inches is pixels divided by dpi. Example: 1080x2340 at about 400 dpi
		// gives 2.7 by 5.85 inches, a diagonal of about 6.44, so the screen counts as small.
		float xInches = dm.widthPixels / dm.xdpi;
		float yInches = dm.heightPixels / dm.ydpi;
		double screenInches = Math.sqrt(xInches * xInches + yInches * yInches);
		// Portrait is chosen only when the is_mobile resource is true and the diagonal is also
		// under 7 inches.
		if (getResources().getBoolean(R.bool.is_mobile) && screenInches < 7.0) {
			smallScreen = true;
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		if (!permissionChecked) {
			requestStoragePermission();
		}
		// The online flag is set once from the current network state; the interceptors read it
		// again through AppUtils.getOnline() on every request.
		AppUtils.setOnline(isNetworkConnected());
		final User user = User.load();
		connectivityReceiver = new ConnectivityReceiver();
		// The receiver listens for this custom action and only logs the isConnected extra it
		// carries.
		registerReceiver(connectivityReceiver, new IntentFilter("com.bridelin.CONNECTIVITY_CHANGED"));
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.activity_mobile_main);
		final View mainLayout = findViewById(R.id.mainLayout);
		final ViewGroup videoLayout = findViewById(R.id.videoLayout);

		webView = findViewById(R.id.webView);

		chromeClient = new VideoEnabledWebChromeClient(mainLayout, videoLayout, null, (VideoEnabledWebView) webView) {
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				fileCallback = filePathCallback;
				MainActivity.this.openFileChooser();
				return true;
			}
		};

		webView.setWebChromeClient(chromeClient);
		// The inspecting client exposes each request's method and body, so POST JSON can be read.
		// Any request not answered here falls through to super, which lets the web view fetch it
		// normally.
		WebViewClient client = new RequestInspectorWebViewClient(webView) {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest inspectedRequest) {
				String url = String.valueOf(inspectedRequest.getUrl());
				Timber.d("shouldInterceptRequest(): Load Url: %s %s",inspectedRequest.getMethod(), url);
				// Thumbnails are always served from device storage, online or not. Example:
				// .../thumb/content/a/b.png gives a/b.png, which is looked up as thumb/a/b.png
				// under tsedu-content.
				if(url.contains("/thumb/content/")) {
					String thumbFileName = url.substring(url.indexOf("/thumb/content/")+"/thumb/content/".length());
					WebResourceResponse resp = null;
					try {

						// A path with a '..' segment is treated like a missing file, so lookups
						// cannot climb out of the content folder.
						File thumbFile = isContainedPath(thumbFileName)
								? AppUtils.findResourceFile("tsedu-content", "thumb/"+thumbFileName) : null;
						if(thumbFile == null) {
							// A missing thumbnail gets an empty HTML response rather than a
							// network fetch.
							return new WebResourceResponse("text/html", "UTF-8", null);
						}
						// The MIME type comes from the file name's extension, and the stream reads
						// straight from the found file.
						resp = new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(thumbFileName)), "UTF-8", new FileInputStream(thumbFile));
					} catch (IOException e) {
						Timber.d(e, "Exception returning local thumbnail.");
						return new WebResourceResponse("text/html", "UTF-8", null);
					}
					return resp;
				}
				// The API calls below are answered locally only while offline; online, they reach
				// the server.
				if(!AppUtils.getOnline()) {
					// Login validation is matched case-insensitively at the end of the URL. POST
					// is answered from the database and OPTIONS preflight gets CORS headers.
					if(url.toLowerCase().endsWith("validateuser")) {
						try {
							JSONObject jsonObject = null;
							if (inspectedRequest.getMethod().equals("POST")) {
								jsonObject = new JSONObject(inspectedRequest.getBody());
								String userName = jsonObject.optString("username", "");
								String userToken = jsonObject.optString("userToken", "");
								String password = jsonObject.optString("password", "");
								String sessionId = jsonObject.optString("sessionId", "");
								JSONObject curUserJson = null;
								// 0 marks a token or password login, which returns the full user
								// info and role. 1 marks a session-only lookup by name, which
								// returns only the user id.
								int userIdFetchCase = 0;
								// The credential is chosen in order: token first, then password,
								// then sessionId. If all are empty, curUserJson stays null and the
								// request falls through to super.
								if (userToken != null && !userToken.isEmpty()) {
									curUserJson = DatabaseAdapter.getInstance().findUserByToken(userName, userToken);
								} else if (password != null && !password.isEmpty()) {
									curUserJson = DatabaseAdapter.getInstance().findUser(userName, password);
								} else if (sessionId != null && !sessionId.isEmpty()) {
									curUserJson = DatabaseAdapter.getInstance().findUserByName(userName);
									userIdFetchCase = 1;
								}
								if (curUserJson != null) {
									String sessionIdStr = curUserJson.optString("sessionId", "");
									// The first login fills the fields, and later logins leave the
									// stored values in place.
									if(userId == 0) {
										userId = curUserJson.optInt("id", 0);
									}
									if (MainActivity.this.userName != null && MainActivity.this.userName.isEmpty()) {
										MainActivity.this.userName = curUserJson.getString("userName");
									}
									JSONArray roles = curUserJson.optJSONArray("roles");
									// The role id is taken from the first entry of the user's
									// roles array.
									int roleId = ((JSONObject) roles.get(0)).optInt("id", 0);
									JSONObject validateUserObject = new JSONObject();
									if (userIdFetchCase == 0) {
										validateUserObject.put("result", true);
										validateUserObject.putOpt("userInfo", curUserJson);
										validateUserObject.put("roleId", roleId);
									} else{
										validateUserObject.put("userId", userId);
									}
									validateUserObject.put("sessionId", sessionIdStr);

									Map<String, String> headers = new LinkedHashMap<>();
									headers.put("Content-type", "application/json;utf-8");
									// Content-Length counts the bytes of the same string sent as
									// the body. Both use the default charset, which is UTF-8 on
									// Android.
									headers.put("Content-Length", String.valueOf(validateUserObject.toString().getBytes().length));
									headers.put("Access-Control-Allow-Origin", "*");

									return new WebResourceResponse("application/json", "utf-8",
											HttpURLConnection.HTTP_OK, "OK", headers, new ByteArrayInputStream(validateUserObject.toString().getBytes()));
								}
							}else if(inspectedRequest.getMethod().equals("OPTIONS")) {
								return buildCorsResponse(inspectedRequest);
							 }
						} catch (JSONException ex) {
							// A body or record that fails to parse falls through to super instead
							// of returning an error response.
							Timber.e("shouldInterceptRequest()::Failed to parse user json from database where");
						}
					} else if(url.toLowerCase().contains("/getusercurriculum")) {
						try {
							JSONObject jsonObject = null;
							if (inspectedRequest.getMethod().equals("POST")) {
								jsonObject = new JSONObject(inspectedRequest.getBody());
								// The request's userId is used only when none is known yet; the
								// lookup below always uses the userId field.
								int curUserId = jsonObject.optInt("userId", 0);
								if(userId == 0 && curUserId > 0) {
									userId = curUserId;
								}
								int userSubjectId = jsonObject.optInt("userSubjectId",0);
								JSONObject curUserSubject = DatabaseAdapter.getInstance().findUserSubject(userId, userSubjectId);
								Map<String, String> headers = new LinkedHashMap<>();
								headers.put("Content-type", "application/json;utf-8");
								headers.put("Content-Length", String.valueOf(curUserSubject.toString().getBytes().length));
								headers.put("Access-Control-Allow-Origin", "*");

								return new WebResourceResponse("application/json", "utf-8",
										HttpURLConnection.HTTP_OK, "OK", headers, new ByteArrayInputStream(curUserSubject.toString().getBytes()));
							}else if(inspectedRequest.getMethod().equals("OPTIONS")) {
								return buildCorsResponse(inspectedRequest);
							}
						} catch (JSONException ex) {
							Timber.e("shouldInterceptRequest()::Failed to parse usersubject json from database where");
						}
					} else if(url.toLowerCase().contains("/addpageactivity") || url.toLowerCase().contains("/addcontentactivity") || url.toLowerCase().contains("/addsessionactivity")) {
						try {
							JSONObject jsonObject = null;
							if (inspectedRequest.getMethod().equals("POST")) {
								jsonObject = new JSONObject(inspectedRequest.getBody());

								// The body must contain a userInfo object; without it,
								// getJSONObject throws and the request falls through to super.
								JSONObject userinfo =  jsonObject.getJSONObject("userInfo");
								int curUserId = userinfo.optInt("userId", 0);
								if(userId == 0 && curUserId > 0) {
									userId = curUserId;
								}
								if(url.toLowerCase().contains("/addpageactivity")) {
									DatabaseAdapter.getInstance().savePageActivity(userId, jsonObject);
								}else if(url.toLowerCase().contains("/addcontentactivity")){
									DatabaseAdapter.getInstance().saveContentActivity(userId, jsonObject);
								}else if(url.toLowerCase().contains("/addsessionactivity")){
									DatabaseAdapter.getInstance().saveSessionActivity(userId, jsonObject);
								}
								// The page always gets result true here; what the save calls
								// return is not checked.
								JSONObject validateUserObject = new JSONObject("{\"result\":true}");
								Map<String, String> headers = new LinkedHashMap<>();
								headers.put("Content-type", "application/json;utf-8");
								headers.put("Content-Length", String.valueOf(validateUserObject.toString().getBytes().length));
								headers.put("Access-Control-Allow-Origin", "*");

								return new WebResourceResponse("application/json", "utf-8",
										HttpURLConnection.HTTP_OK, "OK", headers, new ByteArrayInputStream(validateUserObject.toString().getBytes()));
							}else if(inspectedRequest.getMethod().equals("OPTIONS")) {
								return buildCorsResponse(inspectedRequest);
							}
						} catch (JSONException ex) {
							Timber.e("shouldInterceptRequest()::Failed to parse usersubject json from database where");
						}
					}
				}
				// Content URL lookup runs whether or not the device is online.
				if(url.toLowerCase().contains("/getcontenturl")) {
					Timber.d("shouldInterceptRequest(): getContentUrl : Load Url: %s", url);
					try {
						JSONObject jsonObject = null;
						if(inspectedRequest.getMethod().equals("POST"))  {
							jsonObject = new JSONObject(inspectedRequest.getBody());
							JSONObject responseObject = new JSONObject();
							responseObject.put("result", false);
							responseObject.put("value", "");

							// The uri field is a path relative to tsedu-content and is checked
							// against '..' segments before the lookup.
							String contentPath = jsonObject.getString("uri");
							File file = isContainedPath(contentPath)
									? AppUtils.findResourceFile("tsedu-content", contentPath) : null;
							// The request is answered locally when the file exists. It is also
							// answered when offline without a file, giving result false and an
							// empty value instead of a network error. Online with no local file,
							// it falls through to the server.
							if(file != null || !AppUtils.getOnline()) {
								if(file != null) {
									Timber.d("fileUrl %s", file.getAbsolutePath());
									// Content whose type contains html gets the iframe query
									// marker, which the navigation handlers look for when they
									// open the iframe dialog.
									String queryString = jsonObject.getString("type").contains("html") ? "&source=bridelin-iframe" : "";
									Uri uri = Uri.fromFile(file);
									responseObject.put("result", true);
									responseObject.put("value", uri.toString() + "?t="+ new Date().getTime()+ queryString);
								}
								Map<String, String> headers = new LinkedHashMap<>();
								headers.put("Content-type", "application/json;utf-8");
								headers.put("Content-Length", String.valueOf(responseObject.toString().getBytes().length));
								headers.put("Access-Control-Allow-Origin", "*");

								WebResourceResponse response = new WebResourceResponse("application/json", "utf-8",
											HttpURLConnection.HTTP_OK, "OK", headers, new ByteArrayInputStream(responseObject.toString().getBytes()));
								Timber.d("shouldInterceptRequest(): getContentUrl : Offline Url: %s", responseObject.get("value"));
								return response;
							}
						} else if(inspectedRequest.getMethod().equals("OPTIONS")) {
								return buildCorsResponse(inspectedRequest);
						}
					} catch (JSONException ex) {
						Timber.e("shouldInterceptRequest()::Failed to parse getcontenturl json from database where");
					}
				}
				return super.shouldInterceptRequest(view, inspectedRequest);
			}

			// Preflight reply with an empty body; a max age of 86400 seconds lets the browser
			// cache it for one day.
			private WebResourceResponse buildCorsResponse(WebViewRequest inspectedRequest) {
				Map<String, String> headers = new LinkedHashMap<>();
				headers.put("Access-Control-Allow-Origin", "*");
				headers.put("Access-Control-Allow-Methods", "GET, OPTIONS, HEAD, PUT, POST");
				headers.put("Access-Control-Max-Age", "86400");
				headers.put("Access-Control-Allow-Credentials", "true");
				headers.put("Access-Control-Allow-Headers", "Content-Type, Authorization");
				return new WebResourceResponse("application/json", "utf-8",
						HttpURLConnection.HTTP_OK, "OK", headers, null);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView currentWebView, WebResourceRequest webResourceRequest) {
				String url = String.valueOf(webResourceRequest.getUrl());
				Timber.d("shouldOverrideUrlLoading Load Url: %s", url);
				if (url != null) {
					Intent intent = null;
					if (url.toLowerCase().contains("test.instamojo.com") || url.toLowerCase().contains("www.instamojo.com")) {
						String parts[] = url.split("#");
						String launchUrl = parts[0];
						String redirectUrl = parts[1];
						dialog = new Dialog(MainActivity.this);
						dialog.setContentView(R.layout.activity_instamojo_payment);
						dialog.setCancelable(true);

						paymentButton = dialog.findViewById(R.id.paymentBtn);
						paymentButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								webView.loadUrl(redirectUrl);
							}
						});

						paymentWebView = dialog.findViewById(R.id.paymentWebview);
						paymentWebView.getSettings().setJavaScriptEnabled(true);
						paymentWebView.getSettings().setSupportMultipleWindows(true);
						paymentWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						// Pop-ups from the payment page get a child web view inside the dialog's
						// web view. The child is handed back through WebViewTransport, and
						// sendToTarget completes the window creation.
						paymentWebView.setWebChromeClient(new WebChromeClient() {
							@Override
							public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
								WebView newWebView = new WebView(MainActivity.this);
								newWebView.setLayoutParams(view.getLayoutParams());
								newWebView.getSettings().setJavaScriptEnabled(true);
								newWebView.getSettings().setSupportZoom(true);
								newWebView.getSettings().setBuiltInZoomControls(true);
								newWebView.getSettings().setSupportMultipleWindows(true);
								view.addView(newWebView);
								WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
								transport.setWebView(newWebView);
								resultMsg.sendToTarget();
								newWebView.setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView view,
											WebResourceRequest innerWebResourceRequest) {
										String innerUrl = String.valueOf(innerWebResourceRequest.getUrl());
										Timber.d("Dialog WebView Load Url: %s", innerUrl);
										// Links followed inside the pop-up are rewritten from http
										// to https and loaded in the same view.
										view.loadUrl(innerUrl.replace("http://", "https://"));
										return true;
									}
								});
								return true;
							}
						});
						paymentWebView.getSettings().setUserAgentString("AndroidWebView");
						paymentWebView.clearCache(true);
						paymentWebView.loadUrl(launchUrl);
						dialog.show();
						// Stopping the load and returning true keeps the main view on its current
						// page while the dialog is open.
						currentWebView.stopLoading();
						return true;
					}else if (url.toLowerCase().contains("a.impartus.com")) {
						intent = new Intent(getApplicationContext(), LiveClassActivity.class);
						intent.putExtra("LAUNCH_URL", url);
					}
					else if (url.toLowerCase().contains("deeplink.xlenz.us") || url.toLowerCase().contains("zoom.us")
						|| url.toLowerCase().contains("teams.microsoft.com") || url.toLowerCase().contains("meet.google.com")
						|| (url.toLowerCase().contains("youtu.be") && url.toLowerCase().contains("bridelin-live"))) {
						// Meeting and live-video links open in an external app; the live marker
						// query is removed from the URL first.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("?q=bridelin-live", "")));
					} else if (url.contains("bridelin-iframe")) {
						Timber.d("shouldOverrideUrlLoading Load Url IFRAME WEBVIEW: %s", url);
						dialog = new Dialog(MainActivity.this);
						dialog.setContentView(R.layout.activity_iframe);
						dialog.setCancelable(true);
						iframeButton = dialog.findViewById(R.id.iframeBtn);
						iframeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						iframeWebView = dialog.findViewById(R.id.iframeWebview);
						iframeWebView.getSettings().setJavaScriptEnabled(true);
						iframeWebView.getSettings().setSupportMultipleWindows(true);
						iframeWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						iframeWebView.getSettings().setUserAgentString("AndroidWebView");
						iframeWebView.clearCache(true);
						iframeWebView.loadUrl(url);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						dialog.show();
						currentWebView.stopLoading();
						return true;
					}
					// A URL with no handler yet goes to an external viewer when isAppPage rejects
					// it, meaning an http link to a host other than the service host.
					if (intent == null && !isAppPage(url)) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
					if (intent != null) {
						currentWebView.getContext().startActivity(intent);
						currentWebView.stopLoading();
					} else {
						// App pages load in place; returning true means this code, not the web
						// view, has started the load.
						currentWebView.loadUrl(url);
					}
					return true;
				} else {
					return true;
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView currentWebView, String url) {
				Timber.d("shouldOverrideUrlLoading Load Url: %s", url);
				if (url != null) {
					Intent intent = null;
					if (url.toLowerCase().contains("test.instamojo.com") || url.toLowerCase().contains("www.instamojo.com")) {
						String parts[] = url.split("#");
						String launchUrl = parts[0];
						String redirectUrl = parts[1];
						dialog = new Dialog(MainActivity.this);
						dialog.setContentView(R.layout.activity_instamojo_payment);
						dialog.setCancelable(true);

						paymentButton = dialog.findViewById(R.id.paymentBtn);
						paymentButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								webView.loadUrl(redirectUrl);
							}
						});

						paymentWebView = dialog.findViewById(R.id.paymentWebview);
						paymentWebView.getSettings().setJavaScriptEnabled(true);
						paymentWebView.getSettings().setSupportMultipleWindows(true);
						paymentWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						paymentWebView.setWebChromeClient(new WebChromeClient() {
							@Override
							public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
								WebView newWebView = new WebView(MainActivity.this);
								newWebView.setLayoutParams(view.getLayoutParams());
								newWebView.getSettings().setJavaScriptEnabled(true);
								newWebView.getSettings().setSupportZoom(true);
								newWebView.getSettings().setBuiltInZoomControls(true);
								newWebView.getSettings().setSupportMultipleWindows(true);
								view.addView(newWebView);
								WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
								transport.setWebView(newWebView);
								resultMsg.sendToTarget();

								newWebView.setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView view,
											WebResourceRequest innerWebResourceRequest) {
										String url = String.valueOf(innerWebResourceRequest.getUrl());
										Timber.d("Dialog WebView Load Url: %s", url);
										view.loadUrl(url.replace("http://", "https://"));
										return true;
									}

									@Override
									public boolean shouldOverrideUrlLoading(WebView view,
											String innerUrl) {
										Timber.d("Dialog WebView Load Url: %s", innerUrl);
										view.loadUrl(innerUrl.replace("http://", "https://"));
										return true;
									}
								});
								return true;
							}
						});
						paymentWebView.getSettings().setUserAgentString("AndroidWebView");
						paymentWebView.clearCache(true);
						paymentWebView.loadUrl(launchUrl);
						dialog.show();
						currentWebView.stopLoading();
						return true;
					} else if (url.toLowerCase().contains("a.impartus.com")) {
						intent = new Intent(getApplicationContext(), LiveClassActivity.class);
						intent.putExtra("LAUNCH_URL", url);
					} else if (url.toLowerCase().contains("deeplink.xlenz.us") || url.toLowerCase().contains("zoom.us")
							|| url.toLowerCase().contains("teams.microsoft.com") || url.toLowerCase().contains("meet.google.com")
						 	|| (url.toLowerCase().contains("youtu.be") && url.toLowerCase().contains("bridelin-live"))) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("?q=bridelin-live", "")));
					} else if ((url.contains("bridelin-iframe"))) {
						Timber.d("shouldOverrideUrlLoading Load Url IFRAME WEBVIEW: %s", url);
						dialog = new Dialog(MainActivity.this);
						dialog.setContentView(R.layout.activity_iframe);
						dialog.setCancelable(true);
						iframeButton = dialog.findViewById(R.id.iframeBtn);
						iframeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						iframeWebView = dialog.findViewById(R.id.iframeWebview);
						iframeWebView.getSettings().setJavaScriptEnabled(true);
						iframeWebView.getSettings().setSupportMultipleWindows(true);
						iframeWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						iframeWebView.getSettings().setUserAgentString("AndroidWebView");
						iframeWebView.clearCache(true);
						iframeWebView.loadUrl(url);
						dialog.show();

						// Get the screen dimensions
						int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
						int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);

						// Set the dialog size
						dialog.getWindow().setLayout(width, height);

						currentWebView.stopLoading();
						return true;
					}
					if (intent == null && !isAppPage(url)) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
					if (intent != null) {
						currentWebView.getContext().startActivity(intent);
						currentWebView.stopLoading();
					} else {
						currentWebView.loadUrl(url);
					}
					return true;
				} else {
					return true;
				}
			}
		};

		webView.setWebViewClient(client);

		// Cache, form data and history are cleared on every start, so the login page always loads
		// fresh.
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		// File URLs may load, which the bundled login page and local content need, but scripts on
		// file pages cannot read other files.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowFileAccess(true);
		// DOM storage and the database are enabled for the page's client-side state.
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		Timber.d("Setting up LoginInterface");
		// The login bridge is exposed to page scripts as androidLoginJS and uses the loaded user's
		// subdomain.
		LoginInterface loginInterface = new LoginInterface(this, webView, user.getSubdomain());
		webView.addJavascriptInterface(loginInterface, "androidLoginJS");
		Timber.d("Setting up FirebaseInterface");
		FirebaseInterface firebaseInterface = new FirebaseInterface();
		Timber.d("firebaseInterface %s", firebaseInterface.getDeviceToken());
		// The push-token bridge is exposed to page scripts as androidFirebaseJS.
		webView.addJavascriptInterface(firebaseInterface, "androidFirebaseJS");
		Intent intent = getIntent();

		// The login page reads the token, user name and host from the hash query; each value is
		// URL-encoded so special characters survive.
		String url = "file:///android_asset/www/login/index.html#?userToken=" + Uri.encode(intent.getStringExtra("userToken")) + "&un=" + Uri.encode(intent.getStringExtra("username"))+"&host="+AppConstants.getEc2Name();
		webView.loadUrl(url);


		Drawable splash = ContextCompat.getDrawable(this, R.drawable.mobile_splash);

		if (splash != null) {
			// The orientation is locked only while the splash shows. Without a splash drawable,
			// none is requested here.
			setRequestedOrientation(requestedOrientation);
			final ImageView splashImage = findViewById(R.id.mobile_splash);
			splashImage.setImageDrawable(splash);
			splashImage.setVisibility(View.VISIBLE);
			splashImage.setScaleType(ImageView.ScaleType.FIT_XY);

			// Hide splash image after our default wait time
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// After the short animation delay the splash hides, and on small screens the
					// orientation lock is released.
					splashImage.setVisibility(View.GONE);
					if (smallScreen)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}, getResources().getInteger(R.integer.config_shortAnimTime));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check skips unregistering when onCreate did not get as far as registering.
		if (connectivityReceiver != null)
			unregisterReceiver(connectivityReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
			// Fires a DOM 'pause' event so the page can react when the activity goes to the
			// background. Any script error is logged to the page console rather than raised.
			webView.evaluateJavascript("try{var evt=document.createEvent('Events');evt.initEvent('pause', false, false);document.dispatchEvent(evt);}catch(e){console.error('exception firing pause event from native', e);};", null);
	}

	@Override
	protected void onResume() {

		Timber.d("resuming main mobile activity");
		super.onResume();
			// Matching 'resume' event, dispatched after super.onResume().
			webView.evaluateJavascript("try{var evt=document.createEvent('Events');evt.initEvent('resume', false, false);document.dispatchEvent(evt);}catch(e){console.error('exception firing resume event from native', e);};", null);

	}

	public void syncData() {
		// Posting to the UI thread lets callers on other threads start the task; userId is read
		// when the runnable runs, not when syncData is called.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new PageActivityTask(MainActivity.this, syncListener, userId).execute((Void) null);
			}
		});
	}

	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads only the isConnected extra and logs it; a missing extras bundle is ignored.
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				final boolean connected = bundle.getBoolean("isConnected", false);
				Timber.d("isConnected: %b", connected);
			}
		}
	}

	/**
	 * Listener for sync tasks that ignores both callbacks.
	 */
	private class EmptySyncListener implements PageActivityTask.PageActivityCallback {
		@Override
		public void onCancelled() {
		}

		@Override
		public void onResult(boolean success, String message, String title) {
		}
	}

	private static boolean isContainedPath(String path) {
		// Null counts as not contained, so callers treat it like a missing file.
		if (path == null) {
			return false;
		}
		// The path is decoded and backslashes are turned into slashes before splitting. Example:
		// a%2F..%2Fb becomes a/../b and is rejected. a/b..c passes, because the segment b..c is
		// not exactly '..'.
		String decoded = Uri.decode(path).replace('\\', '/');
		for (String segment : decoded.split("/")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/** Only the app's own files and service host load in the web view that holds the native bridges. */
	private static boolean isAppPage(String url) {
		Uri uri = Uri.parse(url);
		return !url.toLowerCase().startsWith("http")
				|| String.valueOf(uri.getHost()).equalsIgnoreCase(Uri.parse(AppConstants.serviceHost).getHost());
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// A missing connectivity service or no active network both count as offline.
		NetworkInfo active = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return active != null && active.isConnected();
	}

	private void openFileChooser() {
		// Only openable image content is offered; the chosen URI goes back through
		// onActivityResult.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
	}

	
	private void requestStoragePermission() {
		// When a rationale is due, the explanation dialog shows first. Otherwise, API 33 and later
		// ask for media, notification and manage-storage permissions, and older versions ask for
		// write access.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
			showStoragePermissionDialog(false);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

				ActivityCompat.requestPermissions(this,
						new String[]{permission.MANAGE_EXTERNAL_STORAGE,
								permission.READ_MEDIA_IMAGES,
								permission.READ_MEDIA_VIDEO,
								permission.READ_MEDIA_AUDIO,
								permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_STORAGE);
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[]{permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
		}
	}

	private void showStoragePermissionDialog(boolean shouldShow) {
		// The dialog cannot be dismissed by tapping outside it; OK asks again for write access
		// only.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.storage_permission_required_title)
				.setMessage(R.string.storage_permission_required)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(MainActivity.this,
								new String[]{permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
					}
				});
		// A cancel button appears only when shouldShow is true. requestStoragePermission passes
		// false, so that dialog offers only OK.
		if (shouldShow) {
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(MainActivity.this, R.string.storage_permission_denied_warning, Toast.LENGTH_LONG).show();
				}
			});
		}
		builder.show();
	}
}
