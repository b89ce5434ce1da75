/*
 * Keeps the app's preferences in a Tray module stored on the device under a fixed module name and
 * version 1. When Tray first creates the module it calls onCreate, which copies six entries over
 * from the legacy SharedPreferences file named by PREFS_NAME, keeping each key name unchanged. The
 * KEY_ constants are the names callers use with this module. The time-desync, sync-required,
 * sync-status, install-id and server-protocol keys are not among the imported entries.
 */
package com.bridelin.eduapp.preferences;

import android.content.Context;

import net.grandcentrix.tray.TrayPreferences;
import net.grandcentrix.tray.core.SharedPreferencesImport;
import net.grandcentrix.tray.core.TrayStorage;

import static com.bridelin.eduapp.util.AppConstants.PREFS_NAME;

/**
 * Preferences module of the app; imports the shared preferences entries on creation.
 */
public class AppPreferences extends TrayPreferences {
    private static final int MODULE_VERSION = 1;
    public static final String MODULE_NAME = "com.bridelin.eduapp";

    // Keys
    public static final String KEY_CURRENT_USER = "currentUser";
    public static final String KEY_LAST_USER = "lastUser";
    public static final String KEY_TIME_DESYNC = "desyncTime";
    public static final String KEY_TIME_DESYNC_LOCAL_MS = "desyncTimeLocalMs";
    public static final String KEY_TIME_DESYNC_SERVER_MS = "desyncTimeServerMs";
    public static final String KEY_USER_SYNC_REQUIRED = "syncRequiredUser";

    public static final String KEY_SYNC_STATUS = "syncStatus";
    public static final String KEY_INSTALL_ID = "installId";
    public static final String KEY_MISSING_LOCAL_CONTENT_POLICY = "missingLocalContentPolicy";
    public static final String KEY_SERVER_PROTOCOL = "serverProtocol";
    public static final String KEY_SERVER_HOST = "serverHost";
    public static final String KEY_SERVER_PORT = "serverPort";
    public static final String KEY_SERVER_ROOT_PATH = "serverRootPath";

    /**
     * Each import names the same key on both sides, so a value found under that key in the legacy
     * file lands under an identical key in this module.
     */
    private void registerEntries() {
        migrate(new SharedPreferencesImport(getContext(), PREFS_NAME,
                KEY_CURRENT_USER, KEY_CURRENT_USER));
        migrate(new SharedPreferencesImport(getContext(), PREFS_NAME,
                KEY_LAST_USER, KEY_LAST_USER));
        // The content policy is imported as it was stored in the legacy file; the matching enum
        // exposes its numeric value through getValue.
        migrate(new SharedPreferencesImport(getContext(), PREFS_NAME,
                KEY_MISSING_LOCAL_CONTENT_POLICY, KEY_MISSING_LOCAL_CONTENT_POLICY));
        migrate(new SharedPreferencesImport(getContext(), PREFS_NAME,
                KEY_SERVER_HOST, KEY_SERVER_HOST));
        migrate(new SharedPreferencesImport(getContext(), PREFS_NAME,
                KEY_SERVER_PORT, KEY_SERVER_PORT));
        migrate(new SharedPreferencesImport(getContext(), PREFS_NAME,
                KEY_SERVER_ROOT_PATH, KEY_SERVER_ROOT_PATH));
    }

    /**
     * Runs from Tray's creation callback rather than from the constructor, so the imports are
     * registered when the module is created and not each time an instance is built.
     */
    @Override
    protected void onCreate(int oldVersion) {
        super.onCreate(oldVersion);
        registerEntries();
    }

    /**
     * DEVICE selects Tray's device storage type rather than the user type.
     */
    public AppPreferences(Context context) {
        super(context, MODULE_NAME, MODULE_VERSION, TrayStorage.Type.DEVICE);
    }
}
