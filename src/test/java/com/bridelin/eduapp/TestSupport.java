package com.bridelin.eduapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.bridelin.eduapp.backend.BackendStandIn;
import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.mobile.LoginActivity;
import com.bridelin.eduapp.mobile.MainActivity;
import com.bridelin.eduapp.preferences.AppPreferences;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;
import com.torrizo.requestinspectorwebview.RequestInspectorWebViewClient.RequestInspectionInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app as it starts, its backend and its login screen. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs tasks in line and points the database singleton at this test's application. */
    static void setUp() {
        // AsyncTask background work runs on the calling thread. Main-thread callbacks still wait
        // for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Opening under another name first means the hostKey call never repeats the name the
        // previous test left open.
        DatabaseAdapter.open(app(), "previous");
        DatabaseAdapter.open(app(), AppConstants.hostKey);
    }

    /** Starts the backend stand-in and stores its address as the app's serverHost setting. */
    static BackendStandIn startBackend() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not collide.
        BackendStandIn backend = BackendStandIn.start(0);
        AppUtils.createHelper(app()).put(AppPreferences.KEY_SERVER_HOST, backend.getBaseUrl());
        return backend;
    }

    static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Types the credentials into a new login screen and presses its button. */
    static LoginActivity login(String username, String password) {
        // setup() runs the activity through create, start and resume, so its views exist.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        // Lets the login request finish and the main screen's start intent be recorded.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Logs student1 in and opens the main screen the login starts. */
    static MainActivity openMainScreen() {
        login("student1", "secret1");
        // Builds the main screen from the intent the login started, so the extras login put there
        // reach it.
        return Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup().get();
    }

    static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * A main-frame request with a gesture and no headers.
     */
    static WebResourceRequest request(final String url, final String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Makes a POST as the page does: its script reports the request, then the WebView asks the client. */
    static WebResourceResponse pagePost(WebView webView, String url, String body) {
        ((RequestInspectionInterface) shadowOf(webView).getJavascriptInterface("RequestInspection"))
                .recordXhr(url, "POST", body, "{\"Content-Type\":\"application/json\"}");
        // Must follow recordXhr: WebResourceRequest carries no body, so the client only sees the
        // body that was recorded first.
        return webView.getWebViewClient().shouldInterceptRequest(webView, request(url, "POST"));
    }
}
