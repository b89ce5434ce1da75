/*
 * Robolectric tests of the main screen reached through a real login, chiefly of how its WebView
 * client answers the page's requests and link loads. Each test opens the database, starts a fresh
 * BackendStandIn on a free local port and opens MainActivity from student1's login, in that order.
 * tearDown stops the backend so no server outlives its test. Requests go either through post,
 * which reports a POST on the inspection bridge before asking the client, or straight to
 * shouldInterceptRequest and shouldOverrideUrlLoading. Offline cases call
 * AppUtils.setOnline(false) and expect answers built from rows in DatabaseAdapter or from files
 * written by content.
 */
package com.bridelin.eduapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridelin.eduapp.backend.BackendStandIn;
import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.database.DatabaseAdapter.TableType;
import com.bridelin.eduapp.js.FirebaseInterface;
import com.bridelin.eduapp.js.LoginInterface;
import com.bridelin.eduapp.liveclass.LiveClassActivity;
import com.bridelin.eduapp.mobile.MainActivity;
import com.bridelin.eduapp.network.NetworkChangeReceiver;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built from AppConstants.serviceHost rather than from backend.getBaseUrl(), so these URLs
     * exercise what the client does with the page's own requests.
     */
    private static final String API = AppConstants.serviceHost + "/user";
    private BackendStandIn backend;
    private MainActivity activity;
    private WebView webView;
    /**
     * Taken from the WebView after setup, so it is the client MainActivity installed; the routing
     * tests call it directly.
     */
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Must come first: it makes AsyncTasks run in line and opens the database that the offline
        // answers read.
        TestSupport.setUp();
        // Started before the login so its address is already in the settings when the login button
        // is pressed.
        backend = TestSupport.startBackend();
        activity = TestSupport.openMainScreen();
        webView = activity.findViewById(R.id.webView);
        client = webView.getWebViewClient();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Reports a POST through the page's inspection bridge, then lets the client intercept it. */
    private JSONObject post(String url, String body) throws Exception {
        WebResourceResponse response = TestSupport.pagePost(webView, url, body);
        // A null response means the client did not intercept the request; the unknown-user check
        // in offlineValidateUserAnswersFromTheSavedUser expects exactly that.
        if (response == null) return null;
        // Any intercepted answer must be a 200, so an error status fails here rather than as a
        // JSON parse error.
        assertEquals(200, response.getStatusCode());
        // Reads the whole body and decodes it as UTF-8 before parsing.
        return new JSONObject(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static File content(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates missing folders first, since Files.write does not.
        file.getParentFile().mkdirs();
        // Writes the relative path itself as the file's bytes, so a served body can be matched
        // against the path; the thumbnail test, for example, expects the text
        // tsedu-content/thumb/t1.png.
        Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void opensTheWebAppWithTheUsersToken() throws Exception {
        String page = "file:///android_asset/www/login/index.html";
        // Only the prefix is checked: the fragment carries the saved token and user name, and
        // further parameters may follow the last ampersand.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(page + "#?userToken=token-student1-7f3a&un=student1&"));
        // Opening and closing the asset throws if it is missing, so the loaded page must really
        // ship in the assets.
        activity.getAssets().open("www/login/index.html").close();
        assertTrue(shadowOf(webView).getJavascriptInterface("androidLoginJS") instanceof LoginInterface);
        assertTrue(shadowOf(webView).getJavascriptInterface("androidFirebaseJS") instanceof FirebaseInterface);
        // The notification permission must be among those last requested;
        // beforeAndroid13StorageIsAskedFor checks the older case.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        View splash = activity.findViewById(R.id.mobile_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Advancing the main looper by the short animation time must be enough for the splash to
        // be hidden.
        ShadowLooper.idleMainLooper(activity.getResources().getInteger(R.integer.config_shortAnimTime), TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());
    }

    /**
     * Three offline ways to log in are checked in turn. By token or by password, the answer
     * carries result, userInfo and roleId. By saved sessionId, it carries userId and sessionId and
     * has no result key.
     */
    @Test
    public void offlineValidateUserAnswersFromTheSavedUser() throws Exception {
        AppUtils.setOnline(false);
        String url = API + "/validateUser";

        JSONObject byToken = post(url, "{\"username\":\"student1\",\"userToken\":\"token-student1-7f3a\"}");
        assertTrue(byToken.getBoolean("result"));
        assertEquals(101, byToken.getJSONObject("userInfo").getInt("id"));
        assertEquals(4, byToken.getInt("roleId"));

        JSONObject byPassword = post(url, "{\"username\":\"student1\",\"password\":\"secret1\"}");
        assertTrue(byPassword.getBoolean("result"));
        assertEquals("student1", byPassword.getJSONObject("userInfo").getString("userName"));

        // The sessionId comes from the row saved by the login in setUp, so this case depends on
        // that login having succeeded.
        String savedSession = DatabaseAdapter.getInstance().findUserByName("student1").getString("sessionId");
        JSONObject bySession = post(url, "{\"username\":\"student1\",\"sessionId\":\"" + savedSession + "\"}");
        assertEquals(101, bySession.getInt("userId"));
        assertEquals(savedSession, bySession.getString("sessionId"));
        assertFalse(bySession.has("result"));

        // An unknown user gets no offline answer at all: post returns null because the client
        // returned no response.
        assertNull(post(url, "{\"username\":\"nobody\",\"password\":\"secret1\"}"));

        // A name with ë checks Content-Length against bytes. zoë is three characters but four
        // UTF-8 bytes, so a header that counted characters would not match the body's byte length.
        DatabaseAdapter.getInstance().saveUser("zo\u00eb", "pw", "tok-z",
                new JSONObject("{\"id\":103,\"userName\":\"zo\u00eb\",\"roles\":[{\"id\":4}]}"));
        WebResourceResponse accented = TestSupport.pagePost(webView, url, "{\"username\":\"zo\u00eb\",\"userToken\":\"tok-z\"}");
        assertEquals(String.valueOf(accented.getData().readAllBytes().length), accented.getResponseHeaders().get("Content-Length"));
    }

    /**
     * The subject is saved while still online and only then does the app go offline; the answer
     * must be the saved JSON text unchanged.
     */
    @Test
    public void offlineCurriculumAnswersTheSavedSubject() throws Exception {
        JSONObject saved = new JSONObject("{\"result\":true,\"curriculum\":[{\"id\":201}]}");
        DatabaseAdapter.getInstance().saveUserSubject(101, saved, true);
        AppUtils.setOnline(false);

        JSONObject answer = post(API + "/getUserCurriculum", "{\"userId\":101,\"userSubjectId\":201}");
        assertEquals(saved.toString(), answer.toString());
    }

    @Test
    public void offlineActivitiesAreStoredInTheirTables() throws Exception {
        AppUtils.setOnline(false);
        String[] paths = {"/addPageActivity", "/addContentActivity", "/addSessionActivity"};
        // The two arrays are matched by index: each path must write into the table at the same
        // position.
        TableType[] tables = {TableType.PAGE_ACTIVITY, TableType.CONTENT_REVIEW, TableType.SESSION};
        for (int i = 0; i < paths.length; i++) {
            // The index goes into the body as step, so the row found in each table shows which
            // path wrote it.
            String body = "{\"userInfo\":{\"userId\":101},\"step\":" + i + "}";
            assertTrue(paths[i], post(API + paths[i], body).getBoolean("result"));
        }
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        for (int i = 0; i < tables.length; i++) {
            // Exactly one pending row per table, with the matching step, shows that no path wrote
            // into another path's table.
            assertEquals(tables[i].name(), 1, db.queryPendingRows(tables[i], 0, 0, false).length());
            JSONObject row = db.queryPendingRows(tables[i], 0, 0, false).getJSONObject(0).getJSONObject("payload");
            assertEquals(i, row.getInt("step"));
        }
    }

    /**
     * An OPTIONS preflight to a user endpoint is answered by the client even offline, with a
     * wildcard origin and POST among the allowed methods.
     */
    @Test
    public void offlinePreflightGetsCorsHeaders() {
        AppUtils.setOnline(false);
        WebResourceResponse response = client.shouldInterceptRequest(webView, TestSupport.request(API + "/validateUser", "OPTIONS"));
        assertEquals(200, response.getStatusCode());
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertTrue(response.getResponseHeaders().get("Access-Control-Allow-Methods").contains("POST"));
    }

    /**
     * The first lookup runs before setOnline(false) is called; the later ones run offline.
     */
    @Test
    public void contentUrlPointsAtLocalFilesOnly() throws Exception {
        File video = content("tsedu-content/videos/a.mp4");
        content("secret.txt");
        String url = API + "/getContentUrl";

        // A relative uri is resolved under tsedu-content in external storage, and the answer is
        // that file's URI followed by a ?t= query.
        JSONObject found = post(url, "{\"uri\":\"videos/a.mp4\",\"type\":\"video/mp4\"}");
        assertTrue(found.getBoolean("result"));
        assertTrue(found.getString("value"), found.getString("value").startsWith(Uri.fromFile(video) + "?t="));

        AppUtils.setOnline(false);
        assertFalse(post(url, "{\"uri\":\"videos/missing.mp4\",\"type\":\"video/mp4\"}").getBoolean("result"));
        // ../secret.txt would resolve to a file that exists outside tsedu-content. The answer is
        // still false with an empty value, so paths leaving that folder are refused.
        JSONObject escaped = post(url, "{\"uri\":\"../secret.txt\",\"type\":\"text/plain\"}");
        assertFalse(escaped.getBoolean("result"));
        assertEquals("", escaped.getString("value"));
    }

    @Test
    public void thumbnailsAreServedFromLocalContent() throws Exception {
        content("tsedu-content/thumb/t1.png");
        // A thumbnail URL on an outside host with the path /thumb/content/t1.png is served from
        // tsedu-content/thumb/t1.png; the body equals that path because content wrote it.
        WebResourceResponse response = client.shouldInterceptRequest(webView,
                TestSupport.request("https://cdn.example/thumb/content/t1.png", "GET"));
        assertEquals("tsedu-content/thumb/t1.png",
                new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void linksAreRoutedByTheirHost() {
        // A payment-host link opens a dialog whose WebView loads the part before #. The part after
        // # is the page the main WebView loads once the dialog's button is pressed.
        client.shouldOverrideUrlLoading(webView, TestSupport.request("https://test.instamojo.com/pay#https://example.org/done", "GET"));
        Dialog payment = ShadowDialog.getLatestDialog();
        assertTrue(payment.isShowing());
        WebView paymentView = payment.findViewById(R.id.paymentWebview);
        assertEquals("https://test.instamojo.com/pay", shadowOf(paymentView).getLastLoadedUrl());
        payment.findViewById(R.id.paymentBtn).performClick();
        assertFalse(payment.isShowing());
        assertEquals("https://example.org/done", shadowOf(webView).getLastLoadedUrl());

        // Live-class host links start LiveClassActivity with the URL as LAUNCH_URL, and that
        // activity loads it in its own WebView.
        client.shouldOverrideUrlLoading(webView, TestSupport.request("https://a.impartus.com/x", "GET"));
        Intent live = TestSupport.nextStartedActivity();
        assertEquals(LiveClassActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("https://a.impartus.com/x", live.getStringExtra("LAUNCH_URL"));
        LiveClassActivity liveClass = Robolectric.buildActivity(LiveClassActivity.class, live).setup().get();
        WebView liveView = liveClass.findViewById(R.id.liveClassWebView);
        assertEquals("https://a.impartus.com/x", shadowOf(liveView).getLastLoadedUrl());

        // Meeting links are handed to another app with ACTION_VIEW.
        client.shouldOverrideUrlLoading(webView, TestSupport.request("https://zoom.us/j/1", "GET"));
        Intent zoom = TestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, zoom.getAction());
        assertEquals(Uri.parse("https://zoom.us/j/1"), zoom.getData());

        // A URL carrying source=bridelin-iframe opens in a dialog's WebView, query included.
        client.shouldOverrideUrlLoading(webView, TestSupport.request("file:///c/page.html?source=bridelin-iframe", "GET"));
        Dialog iframe = ShadowDialog.getLatestDialog();
        assertTrue(iframe.isShowing());
        WebView iframeView = iframe.findViewById(R.id.iframeWebview);
        assertEquals("file:///c/page.html?source=bridelin-iframe", shadowOf(iframeView).getLastLoadedUrl());

        // Other https links also go out by ACTION_VIEW. Both this call and the local asset page
        // return true; the client itself loads the asset page into the main WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestSupport.request("https://example.org/other", "GET")));
        assertEquals(Uri.parse("https://example.org/other"), TestSupport.nextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, TestSupport.request("file:///android_asset/www/a.html", "GET")));
        assertEquals("file:///android_asset/www/a.html", shadowOf(webView).getLastLoadedUrl());
        // File URLs must not be allowed to read other file URLs in the main WebView.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void beforeAndroid13StorageIsAskedFor() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 32 to build the screen as on a device before Android 13, and restored
        // in finally so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // Built without a login intent; only the permission request matters here.
            MainActivity older = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Storage must be the only permission asked for.
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(older).getLastRequestedPermission().requestedPermissions);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void fileChooserDeliversThePickedUri() {
        // A one-slot array lets the lambda hand back the value, since a lambda cannot assign a
        // local variable.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        // Returning true tells the WebView that the app has taken the callback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));

        ShadowActivity shadowActivity = shadowOf(activity);
        Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // Feeding the chooser's result back with RESULT_OK and a data URI must deliver an array
        // holding just that URI.
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received[0]);
    }

    @Test
    public void backGoesBackInTheWebView() {
        // With history available, back must call goBack exactly once and leave the activity
        // running.
        shadowOf(webView).setCanGoBack(true);

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theInternalNetworkBroadcastReachesTheMainScreen() {
        Intent internal = new Intent(NetworkChangeReceiver.ACTION_CONNECTIVITY_CHANGED);
        // The receiver registered for the app's own connectivity action must be MainActivity's
        // nested ConnectivityReceiver; get(0) takes the first receiver registered for it.
        assertEquals(MainActivity.class.getName() + "$ConnectivityReceiver",
                shadowOf(TestSupport.app()).getReceiversForIntent(internal).get(0).getClass().getName());
    }
}
