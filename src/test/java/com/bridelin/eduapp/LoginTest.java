package com.bridelin.eduapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.bridelin.eduapp.backend.BackendStandIn;
import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.mobile.LoginActivity;
import com.bridelin.eduapp.mobile.MainActivity;
import com.bridelin.eduapp.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static Intent splashThen(Intent splashIntent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        int delay = splash.getResources().getInteger(R.integer.splash_screen_ms);
        // Nothing may start before the delay has passed.
        assertNull(TestSupport.nextStartedActivity());
        ShadowLooper.idleMainLooper(delay, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        // getNextStartedActivity consumes the intent, so a second call returns null unless another
        // activity started.
        return TestSupport.nextStartedActivity();
    }

    @Test
    public void splashOpensLoginAfterItsDelay() {
        Intent login = splashThen(null);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK plus CLEAR_TASK, with no other bits set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());

        Intent fromPush = new Intent(TestSupport.app(), SplashActivity.class).putExtra("google.message_id", "m1");
        // An intent carrying a push message ID, as a notification launch does, gets only
        // REORDER_TO_FRONT.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, splashThen(fromPush).getFlags());

        // After a recreate, such as a rotation, only one activity may start when the delay ends.
        ActivityController<SplashActivity> turned = Robolectric.buildActivity(SplashActivity.class).setup().recreate();
        ShadowLooper.idleMainLooper(turned.get().getResources().getInteger(R.integer.splash_screen_ms), TimeUnit.MILLISECONDS);
        assertNotNull(TestSupport.nextStartedActivity());
        assertNull(TestSupport.nextStartedActivity());
    }

    @Test
    public void onlineLoginOpensMainScreenAndSavesTheUser() {
        TestSupport.login("student1", "secret1");

        Intent main = TestSupport.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("token-student1-7f3a", main.getStringExtra("userToken"));
        assertEquals("student1", main.getStringExtra("username"));
        // The user must be saved locally with the password, so an offline login can find it later.
        assertEquals(101, DatabaseAdapter.getInstance().findUser("student1", "secret1").optInt("id"));
        assertEquals("demo", User.load().getSubdomain());
    }

    @Test
    public void serverErrorsShowTheirMessage() {
        TestSupport.login("student1", "wrong");
        // A failed login starts nothing and shows the server's message for that error.
        assertNull(TestSupport.nextStartedActivity());
        assertEquals(TestSupport.app().getString(R.string.error_invalid_credentials), ShadowToast.getTextOfLatestToast());

        TestSupport.login("nobody", "secret1");
        assertEquals(TestSupport.app().getString(R.string.error_user_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anActiveSessionCanBeOverridden() {
        TestSupport.login("student1", "secret1");
        TestSupport.nextStartedActivity();

        TestSupport.login("student1", "secret1");
        assertNull(TestSupport.nextStartedActivity());
        assertEquals(TestSupport.app().getString(R.string.error_active_session_exists), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The forced retry finishes through the main looper, so the looper must run before the
        // next activity is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineLoginChecksTheSavedUser() {
        TestSupport.login("student1", "secret1");
        TestSupport.nextStartedActivity();
        TestSupport.setOffline();

        // Offline, a wrong password gets no server message, so the generic error is shown.
        TestSupport.login("student1", "wrong");
        assertNull(TestSupport.nextStartedActivity());
        assertEquals(TestSupport.app().getString(R.string.error_login_unknown), ShadowToast.getTextOfLatestToast());

        TestSupport.login("student1", "secret1");
        // The offline login returns the token saved by the earlier online login.
        assertEquals("token-student1-7f3a", TestSupport.nextStartedActivity().getStringExtra("userToken"));
    }
}
