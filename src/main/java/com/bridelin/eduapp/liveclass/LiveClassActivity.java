/*
 * Shows a page in a WebView with JavaScript on, loading the URL from the LAUNCH_URL extra of the
 * starting intent; no bridge objects are added.
 */
package com.bridelin.eduapp.liveclass;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.bridelin.eduapp.R;

/**
 * Shows a live class page, given by the LAUNCH_URL extra.
 */
public class LiveClassActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);
        WebView webView = findViewById(R.id.liveClassWebView);
        // JavaScript is enabled before loading, so the page's scripts run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("LAUNCH_URL"));
    }
}
