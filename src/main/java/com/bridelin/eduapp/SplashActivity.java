/*
 * Shows a full-screen splash image, picks portrait or landscape from the screen's physical size,
 * then after a configured delay opens the login screen and finishes itself. onStart builds the
 * view and posts a delayed Runnable on the activity's Handler. onStop removes that Runnable, so
 * the login opens only if the activity stays started for the whole delay.
 */
package com.bridelin.eduapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.bridelin.eduapp.mobile.LoginActivity;

import timber.log.Timber;

public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getName();

    /**
     * Stays landscape unless onStart finds a mobile layout on a screen under 7 inches diagonal.
     */
    private int orientationMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    private final Handler handler = new Handler();

    private Runnable dismissSplashScreen;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
    }

  @Override
  protected void onStart()
  {
    super.onStart();
    //
    // Phones under 7 inches get portrait, everything else landscape
    //
    final Context applicationContext = this.getApplicationContext();
    DisplayMetrics dm = applicationContext.getResources().getDisplayMetrics();
    // Physical size is pixels over dots per inch. For example, 1080 by 1920 pixels at 440 dpi
    // gives about 2.45 by 4.36 inches, a diagonal near 5.0, so a mobile device turns portrait.
    float widthInches = dm.widthPixels / dm.xdpi;
    float heightInches = dm.heightPixels / dm.ydpi;
    final double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

    if (this.getResources().getBoolean(R.bool.is_mobile)) {
      if (diagonalInches < 7) {
        orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }

    setContentView(R.layout.activity_splash);

    // Delay in milliseconds before the posted Runnable runs.
    final int maxDelayLength = this.getResources().getInteger(R.integer.splash_screen_ms);
    setRequestedOrientation(orientationMode);

    final ImageView splashView = this.findViewById(R.id.splash_view);
    splashView.setVisibility(View.VISIBLE);
    splashView.setScaleType(ImageView.ScaleType.FIT_XY);
    // Leave the splash screen after the configured delay
    dismissSplashScreen = new Runnable() {
      public void run() {
        splashView.setVisibility(View.GONE);
        // Launch the login activity
        Intent activityIntent = new Intent(getApplicationContext(), LoginActivity.class);

        final Intent currentIntent = SplashActivity.this.getIntent();
        Timber.d("Current Intent " + currentIntent);
        // Each check guards the next, since the intent or its extras may be null.
        if (currentIntent != null
            && currentIntent.getExtras() != null
            && currentIntent.getStringExtra("google.message_id") != null
        ) {
          // Launched from a message: bring the existing activity to the front
          Timber.d("Setting FLAG_ACTIVITY_REORDER_TO_FRONT flags");
          activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        } else {
          Timber.d("Setting FLAG_ACTIVITY_NEW_TASK flags");
          // setFlags replaces any flags already on the intent, so the login starts in a fresh task
          // with earlier activities cleared.
          activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(activityIntent);

        SplashActivity.this.finish();
      }
    };

    handler.postDelayed(dismissSplashScreen, maxDelayLength);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // A stopped splash (for example one recreated for portrait) must not launch the login too.
    handler.removeCallbacks(dismissSplashScreen);
  }
}
