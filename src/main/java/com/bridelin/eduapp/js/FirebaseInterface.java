/*
 * Gives the page this device's Firebase Instance ID token through a method its JavaScript can
 * call.
 */
package com.bridelin.eduapp.js;

import android.webkit.JavascriptInterface;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The page's androidFirebaseJS bridge.
 */
public class FirebaseInterface {

    @JavascriptInterface
    public String getDeviceToken() {
        // getToken() returns null while no token has been generated yet, so the page can receive
        // null.
        return FirebaseInstanceId.getInstance().getToken();
    }
}
