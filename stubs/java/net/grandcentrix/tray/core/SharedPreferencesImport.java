// Stand-in for the Tray preferences library (net.grandcentrix.tray): one entry of an Android
// shared preferences file to move into a Tray module.
package net.grandcentrix.tray.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesImport {
    private final SharedPreferences sharedPreferences;
    private final String sharedPrefsKey;
    private final String trayKey;

    public SharedPreferencesImport(Context context, String sharedPrefsName, String sharedPrefsKey,
                                   String trayKey) {
        this.sharedPreferences = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        this.sharedPrefsKey = sharedPrefsKey;
        this.trayKey = trayKey;
    }

    public String getTrayKey() {
        return trayKey;
    }

    /** Returns the entry's value as a string and removes it, or null where there is none. */
    public String take() {
        if (!sharedPreferences.contains(sharedPrefsKey)) {
            return null;
        }
        Object value = sharedPreferences.getAll().get(sharedPrefsKey);
        sharedPreferences.edit().remove(sharedPrefsKey).commit();
        return String.valueOf(value);
    }
}
