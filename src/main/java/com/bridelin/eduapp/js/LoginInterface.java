/*
 * Methods the page's JavaScript calls to start data transfer. syncCurriculum parses the user info
 * and runs a curriculum JsonUploadTask, syncData hands off to the hosting MainActivity, and
 * getSubdomain returns the subdomain fixed at construction. The activity, WebView and subdomain
 * are all set once in the constructor.
 */
package com.bridelin.eduapp.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bridelin.eduapp.mobile.MainActivity;
import com.bridelin.eduapp.tasks.JsonUploadTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The page's androidLoginJS bridge: starts the curriculum download and the activity upload.
 */
public class LoginInterface {
    private final Activity activity;
    private final WebView webView;
    private final String subdomain;

    public LoginInterface(Activity activity, WebView webView, String subdomain) {
        this.activity = activity;
        this.webView = webView;
        this.subdomain = subdomain;
    }

    /**
     * Downloads the user's curriculum into the local database.
     *
     * @param userInfoJson the user info from validateUser, with its sessionId
     */
    @JavascriptInterface
    public void syncCurriculum(String userInfoJson) {
        final JSONObject payload;
        try {
            // The JSON is parsed on the calling thread, so malformed input is logged and dropped
            // before any task is created.
            payload = new JSONObject(userInfoJson);
        } catch (JSONException e) {
            Timber.e("Invalid user info for curriculum sync");
            return;
        }
        // Bridge calls arrive off the UI thread, so the task is created and started on the UI
        // thread instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new JsonUploadTask(activity, "curriculum", payload, new JsonUploadTask.JsonUploadCallback() {
                    @Override
                    public void onResult(boolean success, String name, String errorMessage, String errorCode) {
                        // The result is only logged; neither the page nor the UI is told whether
                        // the sync succeeded.
                        Timber.d("Sync of %s done: %b", name, success);
                    }

                    // A cancelled sync is ignored.
                    @Override
                    public void onCancelled() {
                    }
                }).execute((Void) null);
            }
        });
    }

    /**
     * Uploads the pending page activity.
     */
    @JavascriptInterface
    public void syncData() {
        ((MainActivity) activity).syncData();
    }

    @JavascriptInterface
    public String getSubdomain() {
        // Returns the subdomain passed to the constructor, unchanged for the life of this object.
        return subdomain;
    }
}
