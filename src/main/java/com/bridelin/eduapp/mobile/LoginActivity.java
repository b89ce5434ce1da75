/*
 * Login screen. On create it opens the local database under the host key and applies any server
 * host stored in preferences, so later server calls use it. The login button runs a LoginTask with
 * the typed credentials. Success opens MainActivity with the token and username and closes this
 * screen. Failure shows a toast, offers to override an existing active session by retrying with
 * forceLogin set, and opens a payment URL when the server returns one.
 */
package com.bridelin.eduapp.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bridelin.eduapp.R;
import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.preferences.AppPreferences;
import com.bridelin.eduapp.tasks.LoginTask;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;
import com.bridelin.eduapp.util.StringUtils;

import timber.log.Timber;

public class LoginActivity extends Activity {

    private EditText usernameField;

    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DatabaseAdapter.open(getApplicationContext(), AppConstants.hostKey);

        // A stored server host replaces the default one before the first server call.
        String serverHost = AppUtils.createHelper(getApplicationContext()).getString(AppPreferences.KEY_SERVER_HOST);
        // An unset or blank stored host leaves AppConstants' current host in place.
        if (!StringUtils.isBlank(serverHost)) {
            AppConstants.setServiceHost(serverHost);
        }

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(false);
            }
        });
    }

    /**
     * forceLogin is false from the button and true only from the active-session dialog; the fields
     * are read again on each call, so a retry uses their current text.
     */
    private void login(boolean forceLogin) {
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        new LoginTask(this, username, password, forceLogin, new LoginTask.LoginCallback() {
            @Override
            public void onResult(boolean authenticated, String token, String errorCode,
                                 String errorMessage, Exception e, String paymentUrl) {
                if (authenticated) {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("userToken", token);
                    intent.putExtra("username", username);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                    return;
                }
                Timber.d("Login failed: %s", errorCode);
                // A null message falls back to the generic login error; an offline login with a
                // wrong password shows this fallback.
                Toast.makeText(LoginActivity.this, errorMessage != null ? errorMessage
                        : getString(R.string.error_login_unknown), Toast.LENGTH_LONG).show();
                // The constant comes first so a null errorCode gives false instead of throwing;
                // the toast is already showing when the dialog opens.
                if (AppConstants.VALIDATE_ERROR_ACTIVE_SESSION_EXISTS.equals(errorCode)) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage(R.string.login_override_session)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    login(true);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
                // A payment URL is opened in another app in addition to the error toast, whatever
                // the error code.
                if (paymentUrl != null && !paymentUrl.isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)));
                }
            }

            // Cancellation changes nothing; the fields keep their text for another attempt.
            @Override
            public void onCancelled() {
            }
        }).execute((Void) null);
    }
}
