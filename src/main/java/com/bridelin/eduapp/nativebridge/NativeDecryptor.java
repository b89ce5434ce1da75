/*
 * Wraps a native routine that decrypts one file into another, reached through a lazily created
 * singleton. The library is loaded once when the class initializes, and decryptResource turns the
 * native status string into a boolean.
 */
package com.bridelin.eduapp.nativebridge;

import android.content.Context;

import timber.log.Timber;

public class NativeDecryptor {
    private static final String LIB_NAME = "bridelin-native";

    private static NativeDecryptor instance;

    static {
        try {
            System.loadLibrary(LIB_NAME);
        } catch (UnsatisfiedLinkError e) {
            // A load failure is only logged, so the class still initializes and a later call to
            // the native method throws UnsatisfiedLinkError.
            Timber.d(e, "Failed to load library");
        }
    }

    private NativeDecryptor() {
    }

    public static synchronized NativeDecryptor getInstance() {
        if (instance == null) {
            instance = new NativeDecryptor();
        }
        return instance;
    }

    public boolean decryptResource(Context context, String inputFilePath, String outFilePath) {
        String nativeResult = a(context, inputFilePath, outFilePath);
        // Success is the string "success" in any letter case. Any other text is treated as the
        // error message and logged.
        if (nativeResult.equalsIgnoreCase("success")) {
            return true;
        } else {
            Timber.e("Unable to decrypt resource: %s", nativeResult);
            return false;
        }
    }

    public native String a(Context context, String inputFilePath, String outFilePath);
}
