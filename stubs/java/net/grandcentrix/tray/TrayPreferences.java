// Stand-in for the Tray preferences library (net.grandcentrix.tray), which no registry here
// serves: a preferences module kept in Android SharedPreferences under the module's name.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.SharedPreferencesImport;
import net.grandcentrix.tray.core.TrayStorage;

public abstract class TrayPreferences {
    private static final String VERSION_KEY = "__trayModuleVersion";

    private final Context context;
    private final SharedPreferences storage;

    protected TrayPreferences(Context context, String module, int version, TrayStorage.Type type) {
        this.context = context;
        this.storage = context.getSharedPreferences(module, Context.MODE_PRIVATE);
        // Unlike Tray, a version change calls no onUpgrade here.
        if (!storage.contains(VERSION_KEY)) {
            onCreate(version);
            storage.edit().putInt(VERSION_KEY, version).commit();
        }
    }

    /** Called once, when the module is first created. */
    protected void onCreate(int initialVersion) {
    }

    protected Context getContext() {
        return context;
    }

    /** Moves the import's shared preferences entry into this module, if it is there. */
    protected void migrate(SharedPreferencesImport sharedPreferencesImport) {
        String value = sharedPreferencesImport.take();
        if (value != null) {
            put(sharedPreferencesImport.getTrayKey(), value);
        }
    }

    public boolean contains(String key) {
        return storage.contains(key);
    }

    public String getString(String key) {
        // A missing key gives null here, where Tray throws ItemNotFoundException.
        return storage.getString(key, null);
    }

    public String get(String key, int defaultValue) {
        return storage.getString(key, String.valueOf(defaultValue));
    }

    public boolean put(String key, String value) {
        return storage.edit().putString(key, value).commit();
    }

    public boolean putString(String key, String value) {
        return put(key, value);
    }
}
