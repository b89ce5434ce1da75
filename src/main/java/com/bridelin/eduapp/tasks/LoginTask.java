/*
 * Authenticates a username and password off the UI thread, online against the web service when the
 * device is connected and otherwise against the locally stored users, then hands the outcome to a
 * LoginCallback. The background pass fills the token, errorCode, errorMessage, exception and
 * paymentUrl fields, and onPostExecute forwards them as they stand, so any field a path never sets
 * arrives as null. Either path builds the user through User.save, and success means only that a
 * User object came back.
 */
package com.bridelin.eduapp.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.bridelin.eduapp.EduApplication;
import com.bridelin.eduapp.R;
import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.service.WebService;
import com.bridelin.eduapp.user.User;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

import static com.bridelin.eduapp.util.AppConstants.ACCOUNT_TYPE;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_ACTIVE_SESSION_EXISTS;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_NO_ACTIVE_GRADES;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_NO_ACTIVE_SUBJECTS;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_ORG_INACTIVE;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_TGSB_PAYMNET_NOT_RECEIVED;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_USERPASS;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_USER_NOT_ACTIVE;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_USER_NOT_FOUND;
import static com.bridelin.eduapp.util.AppConstants.VALIDATE_ERROR_USER_NOT_REGISTERED;

public class LoginTask extends AsyncTask<Void, Void, Boolean>  {
    private static final String TAG = LoginTask.class.getSimpleName();

    // Model
    private final String username, password;
    private final boolean forceLogin;
    private final Context context;
    private final LoginCallback callback;

    // Results
    private String token;
    private  String errorCode;
    private String errorMessage;
    private Exception exception;


    /**
     * Taken from the response's paymentUrl entry, an empty string when that entry is absent; it
     * stays null on the offline path.
     */
    private String paymentUrl;

    /**
     * Each run ends in exactly one call: onResult after the background work finishes, or
     * onCancelled if the task was cancelled.
     */
    public interface LoginCallback {
        void onResult(boolean authenticated, String token, String error_code,
                             String error_message, Exception e, String paymentUrl);
        void onCancelled();
    }

    public LoginTask(Context context, String username, String password,
                     boolean forceLogin, LoginCallback callback) {
        this.context = context;
        this.username = username;
        this.password = password;
        this.forceLogin = forceLogin;
        this.callback = callback;
    }

    /**
     * Connectivity is refreshed before getOnline is read, so the choice of path reflects the
     * network at login time. A null result means authentication failed on whichever path ran.
     */
    private User authenticate() {
        // The account name is the username in lower case, so logins that differ only in case
        // produce the same Account.
        Account account = new Account(username.toLowerCase(), ACCOUNT_TYPE);
        AccountManager mAccountManager = (AccountManager) context
                .getSystemService(Context.ACCOUNT_SERVICE);
        User user = null;

        AppUtils.updateConnectivity(EduApplication.getAppContext());
        if (AppUtils.getOnline()) {
            user = loginOnline(mAccountManager, account);
        } else {
            // off-line authentication
            user = loginOffline();
        }

        return user;
    }

    /**
     * Looks the credentials up in the local database. If the lookup gives no usable user object,
     * or roles is missing or empty, the exception is logged and null is returned. No error code or
     * message is set on this path, so a failed offline login reaches the callback with both still
     * null. The role is the id of the first role, 0 if it is absent, and the tenant defaults to
     * "branding".
     */
    private User loginOffline() {
        User user = null;
        try {
            DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance();
            JSONObject userInfo = databaseAdapter.findUser(username, password);
            JSONArray jArray = userInfo.optJSONArray("roles");
            JSONObject jObj = (JSONObject) jArray.get(0);
            int role = jObj.optInt("id", 0);
            String tenant = userInfo.optString("subdomain", "branding");
            token = userInfo.optString("token", "");
            // Records AppConstants.serviceHost as it is at this moment together with the user.
            user = User.save(username, password, role, tenant, AppConstants.serviceHost);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        return user;
    }

    /**
     * Reads result, error and paymentUrl before branching, so errorCode and paymentUrl are set on
     * both outcomes (an empty string when absent). If result is true but parsing the user data
     * throws, the error is only logged and null is returned with errorMessage still null.
     */
    private User loginOnline(AccountManager mAccountManager, Account account) {
        User user = null;
        AppUtils.updateConnectivity(EduApplication.getAppContext());
        JSONObject response = WebService.login(username, password, forceLogin);
        // A missing result entry counts as not authenticated.
        boolean authenticated = response.optBoolean("result", false);
        errorCode = response.optString("error", "");
        paymentUrl = response.optString("paymentUrl", "");
        if (authenticated) {
            try {
                // The user info comes either under "userInfo" or under "value"
                JSONObject userInfo;
                String tenant;
                int role;
                // Two response shapes are handled. When there is no userInfo object, the data
                // comes from value, the role is read directly from roleId, and nothing is saved
                // locally. Otherwise the role is the id of the first entry in userInfo.roles, and
                // the user is also written to the local database.
                if(response.optJSONObject("userInfo") == null){
                    // If value is missing as well, getJSONObject throws; the catch below logs it
                    // and the login fails even though result was true.
                    userInfo = response.getJSONObject("value");
                    token = userInfo.optString("token", "");
                    role = userInfo.optInt("roleId", 0);
                    tenant = userInfo.optString("subdomain", "branding");
                } else {
                    userInfo = response.getJSONObject("userInfo");
                    token = userInfo.optString("token", "");
                    JSONArray jArray = userInfo.optJSONArray("roles");
                    // A missing or empty roles array throws here and, as above, ends in a null
                    // user.
                    JSONObject jObj = (JSONObject) jArray.get(0);
                    role = jObj.optInt("id", 0);
                    tenant = userInfo.optString("subdomain", "branding");
                    // The top-level sessionId, or an empty string when absent, is copied into
                    // userInfo before it is stored.
                    userInfo.put("sessionId", response.optString("sessionId", ""));
                    DatabaseAdapter.getInstance().saveUser(username, password, token, userInfo);
                }

                user = User.save(username, password, role, tenant, AppConstants.serviceHost);
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
        } else {
            // Maps the server's error code to a localized message. Any code not listed, including
            // the empty string used when the response had no error entry, gets the generic message
            // and is logged.
            if (VALIDATE_ERROR_USERPASS.equals(errorCode)) {
                errorMessage = context.getString(R.string.error_invalid_credentials);
            } else if (VALIDATE_ERROR_ACTIVE_SESSION_EXISTS.equals(
                    errorCode)) {
                errorMessage = context.getString(
                        R.string.error_active_session_exists);
            } else if (VALIDATE_ERROR_NO_ACTIVE_GRADES.equals(
                    errorCode)) {
                errorMessage = context.getString(R.string.error_no_active_grades);
            } else if (VALIDATE_ERROR_ORG_INACTIVE.equals(
                    errorCode)) {
                errorMessage = context.getString(R.string.error_org_inactive);
            } else if (VALIDATE_ERROR_NO_ACTIVE_SUBJECTS.equals(
                    errorCode)) {
                errorMessage = context.getString(R.string.error_no_active_subjects);
            } else if (VALIDATE_ERROR_USER_NOT_ACTIVE.equals(
                    errorCode)) {
                errorMessage = context.getString(R.string.error_user_not_active);
            } else if (VALIDATE_ERROR_USER_NOT_FOUND.equals(
                    errorCode)) {
                errorMessage = context.getString(R.string.error_user_not_found);
            } else if (VALIDATE_ERROR_USER_NOT_REGISTERED.equals(
                    errorCode)) {
                errorMessage = context.getString(R.string.error_user_not_registered);
            }else if (VALIDATE_ERROR_TGSB_PAYMNET_NOT_RECEIVED.equals(
                    errorCode)) {
                errorMessage = context.getString(R.string.error_user_tgsb_unpaid);
            }
            else {
                errorMessage = context.getString(R.string.error_login_unknown);
                Timber.e("Unknown login error: %s", errorCode);
            }
        }

        return user;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        User user = null;
        try {
            // Exceptions that escape authenticate are kept so the callback receives them; the
            // inner catch blocks already handle parsing errors, which never reach this point.
            user = authenticate();
        } catch (Exception e) {
            exception = e;
        }
        return user != null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // success is never null here because doInBackground always returns a boolean.
        callback.onResult(success, token, errorCode, errorMessage, exception, paymentUrl);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
