/*
 * Robolectric tests of startup state and helpers: preference defaults and the install ID across a
 * repeated start, import of legacy preferences, connectivity tracking, resource file lookup,
 * saving and loading a User, and Preconditions.checkNotNull.
 */
package com.bridelin.eduapp;

import android.os.Environment;

import com.bridelin.eduapp.preferences.AppPreferences;
import com.bridelin.eduapp.user.User;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;

import app.provider.Preconditions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startStoresThePolicyAndOneInstallId() {
        // Robolectric has already run the application's onCreate, so the defaults written at start
        // can be read here.
        AppPreferences preferences = AppUtils.createHelper(TestSupport.app());
        assertEquals("0", preferences.getString(AppPreferences.KEY_MISSING_LOCAL_CONTENT_POLICY));
        String installId = preferences.getString(AppPreferences.KEY_INSTALL_ID);
        assertNotNull(installId);

        preferences.put(AppPreferences.KEY_MISSING_LOCAL_CONTENT_POLICY, "2");
        // Running onCreate again stands for a restart: the install ID must survive, and the policy
        // changed to "2" must not be reset to the default "0".
        TestSupport.app().onCreate();
        assertEquals(installId, preferences.getString(AppPreferences.KEY_INSTALL_ID));
        assertEquals("2", preferences.getString(AppPreferences.KEY_MISSING_LOCAL_CONTENT_POLICY));
    }

    @Test
    public void legacyPreferencesAreImported() {
        // Clearing the current preferences file forces the lookup to fall back to the legacy file
        // written next.
        TestSupport.app().getSharedPreferences(AppPreferences.MODULE_NAME, 0).edit().clear().commit();
        TestSupport.app().getSharedPreferences(AppConstants.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_HOST, "http://127.0.0.1:9").commit();

        assertEquals("http://127.0.0.1:9", AppUtils.createHelper(TestSupport.app()).getString(AppPreferences.KEY_SERVER_HOST));
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        // Robolectric starts with a connected active network, so the first update sets the state
        // to online.
        AppUtils.updateConnectivity(TestSupport.app());
        assertTrue(AppUtils.getOnline());
        assertNotEquals(AppConstants.TYPE_NOT_CONNECTED, AppUtils.getNetworkType(TestSupport.app()));

        // After TestSupport removes the network, both the online flag and the network type must
        // follow.
        TestSupport.setOffline();
        AppUtils.updateConnectivity(TestSupport.app());
        assertFalse(AppUtils.getOnline());
        assertEquals(-1325, AppUtils.getNetworkType(TestSupport.app()));
    }

    @Test
    public void resourceFilesAreFoundUnderExternalStorage() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "tsedu-content/books/a.pdf");
        // Both calls return true only if the file was new, so the test fails if the file was left
        // behind.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        assertEquals(file, AppUtils.findResourceFile("tsedu-content", "books/a.pdf"));
        // A file that does not exist gives null, not a File object.
        assertNull(AppUtils.findResourceFile("tsedu-content", "books/b.pdf"));
    }

    @Test
    public void aSavedUserLoadsBack() {
        User saved = User.save("student9", "secret9", 4, "demo", "http://127.0.0.1:9");
        assertEquals("demo", saved.getSubdomain());
        assertEquals("http://127.0.0.1:9", saved.getServiceHost());
        User user = User.load();
        assertEquals("student9", user.getUsername());
        // The loaded password must not equal the plain text that was saved.
        assertNotEquals("secret9", user.getPassword());
        assertEquals("demo", user.getSubdomain());
        assertEquals("http://127.0.0.1:9", user.getServiceHost());
    }

    @Test
    public void checkNotNullPassesValuesAndNamesNulls() {
        Object value = new Object();
        // The same reference comes back, and the message is formatted with the arguments.
        assertSame(value, Preconditions.checkNotNull(value, "%s is missing", "value"));
        try {
            Preconditions.checkNotNull(null, "%s is missing", "backend");
            // Thrown only if no exception occurred; an AssertionError is not caught by the handler
            // below, so the test fails.
            throw new AssertionError("null was taken");
        } catch (IllegalArgumentException e) {
            // A null value raises IllegalArgumentException, not NullPointerException, with "%s"
            // replaced by "backend".
            assertEquals("backend is missing", e.getMessage());
        }
    }
}
