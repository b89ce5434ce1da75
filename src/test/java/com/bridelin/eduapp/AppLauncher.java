package com.bridelin.eduapp;

import android.app.Activity;
import android.content.Intent;

import com.bridelin.eduapp.backend.BackendStandIn;
import com.bridelin.eduapp.preferences.AppPreferences;
import com.bridelin.eduapp.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as its host and the backend stand-in as its
 * server: {@code mvn -B -q test -Dtest=AppLauncher}. Not run by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        BackendStandIn backend = BackendStandIn.start(0);
        try {
            // The host must be stored before the splash starts, because LoginActivity reads it in
            // onCreate.
            AppUtils.createHelper(RuntimeEnvironment.getApplication())
                    .put(AppPreferences.KEY_SERVER_HOST, backend.getBaseUrl());
            System.out.println("Backend stand-in at " + backend.getBaseUrl());

            Activity screen = open(Robolectric.buildActivity(SplashActivity.class).setup().get());
            ShadowLooper.idleMainLooper(
                    screen.getResources().getInteger(R.integer.splash_screen_ms), TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The next activity is built from the class named in the started intent and with that
            // same intent, so it gets the same extras.
            open(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get());
        } finally {
            backend.stop();
        }
    }

    private static Activity open(Activity activity) {
        System.out.println("Screen opened: " + activity.getClass().getName());
        return activity;
    }
}
