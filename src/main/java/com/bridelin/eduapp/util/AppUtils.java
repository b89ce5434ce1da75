package com.bridelin.eduapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.bridelin.eduapp.preferences.AppPreferences;

import java.io.File;

import timber.log.Timber;

/**
 * App-wide helpers: preferences, the online state, the network and local resource files.
 */
public class AppUtils {
    /**
     * volatile so a value set on one thread is seen on others; false until updateConnectivity or
     * setOnline runs.
     */
    private static volatile boolean online = false;

    /**
     * Each call builds a new AppPreferences; nothing is cached here.
     */
    public static AppPreferences createHelper(Context context) {
        return new AppPreferences(context);
    }

    public static void setOnline(boolean isOnline) {
        online = isOnline;
    }

    public static boolean getOnline() {
        return online;
    }

    /**
     * Sets the online state from the active network.
     */
    public static void updateConnectivity(Context context) {
        NetworkInfo active = getActiveNetwork(context);
        // A network that exists but is not connected counts as offline.
        setOnline(active != null && active.isConnected());
        Timber.d("Online: %b", online);
    }

    /**
     * @return the active network's type, or {@link AppConstants#TYPE_NOT_CONNECTED} when there is none
     */
    public static int getNetworkType(Context context) {
        NetworkInfo active = getActiveNetwork(context);
        return active != null ? active.getType() : AppConstants.TYPE_NOT_CONNECTED;
    }

    /**
     * @return the file folder/path under the external storage directory, or null if it does not exist
     */
    public static File findResourceFile(String folder, String path) {
        // Parts are joined as given: ("tsedu-content", "books/a.pdf") gives
        // tsedu-content/books/a.pdf under external storage.
        File file = new File(new File(Environment.getExternalStorageDirectory(), folder), path);
        return file.exists() ? file : null;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
