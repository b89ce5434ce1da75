/*
 * Robolectric tests of push notifications and connectivity broadcasts, run without a backend or
 * login. push starts BridelinFirebaseMessagingService with the message fields as intent extras,
 * and the notification manager's shadow shows what was posted. connectivityChanged sends the
 * system connectivity broadcast and idles the main looper so registered receivers have run before
 * the assertions.
 */
package com.bridelin.eduapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bridelin.eduapp.service.BridelinFirebaseMessagingService;
import com.bridelin.eduapp.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndNetworkTest {

    /** Starts the messaging service as the push service does, with the message as extras. */
    private static void push(String messageId, String title, String body) {
        Intent message = new Intent(TestSupport.app(), BridelinFirebaseMessagingService.class)
                .putExtra("google.message_id", messageId)
                .putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.body", body);
        // startCommand hands the intent to the service, which reads the message from its extras.
        Robolectric.buildService(BridelinFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text null, so an absent title fails the
        // equality check instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static void connectivityChanged(boolean noConnectivity) {
        TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheSplash() {
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));

        // A message with an id but no title or body must post no notification.
        Intent dataOnly = new Intent(TestSupport.app(), BridelinFirebaseMessagingService.class).putExtra("google.message_id", "m0");
        Robolectric.buildService(BridelinFirebaseMessagingService.class, dataOnly).create().startCommand(0, 1);
        assertEquals(0, notifications.size());

        push("m1", "Homework", "Chapter 3 is due");
        Notification shown = notifications.getNotification(0);
        assertEquals("Homework", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Chapter 3 is due", text(shown, Notification.EXTRA_TEXT));
        // Tapping the notification must open SplashActivity with the message id passed along.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("m1", opens.getStringExtra("google.message_id"));

        push("m2", "Quiz", "Tomorrow at nine");
        // A second message replaces the first instead of adding one, so only the newest is shown.
        assertEquals(1, notifications.size());
        assertEquals("Quiz", text(notifications.getNotification(0), Notification.EXTRA_TITLE));
    }

    @Test
    public void onAPhoneANetworkChangeIsPassedOnInsideTheApp() {
        connectivityChanged(false);

        Intent passedOn = null;
        for (Intent sent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            // The loop keeps the last broadcast with the app's own action; if none was sent,
            // passedOn stays null and the next line throws.
            if ("com.bridelin.CONNECTIVITY_CHANGED".equals(sent.getAction())) {
                passedOn = sent;
            }
        }
        // EXTRA_NO_CONNECTIVITY false must be passed on as isConnected true.
        assertTrue(passedOn.getBooleanExtra("isConnected", false));
    }

    /**
     * The sw600dp qualifier runs this as a tablet, where losing the network must switch AppUtils
     * offline.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletLosingTheNetworkSetsTheAppOffline() {
        // Online is set first so the assertion shows the change rather than a leftover state.
        AppUtils.setOnline(true);
        connectivityChanged(true);
        assertFalse(AppUtils.getOnline());
    }
}
