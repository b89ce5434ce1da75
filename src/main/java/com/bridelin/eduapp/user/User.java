/*
 * Keeps the logged-in user as a process-wide instance and persists it as JSON in user.json under
 * the app's private users directory. save creates a new cached instance only when none exists or
 * the username differs, then rewrites the file with a hashed password. load reads that file into a
 * fresh User that is not cached. As a result, a loaded user's getPassword returns the stored hash,
 * while the instance from save holds the password as it was passed in.
 */
package com.bridelin.eduapp.user;

import com.bridelin.eduapp.EduApplication;
import com.bridelin.eduapp.database.tables.UserTable;
import com.bridelin.eduapp.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import static com.bridelin.eduapp.util.AppConstants.USER_FILE;

/**
 * User loaded from a file.
 */
public class User {
    private static final String TAG = "User";
    private static final String DUMMY_USER = "self";
    /**
     * Set only by save and shared by all callers of save.
     */
    private static User instance = null;

    public static final String USERS_DIR = "users";

    // Properties
    private String username, subdomain, password, serviceHost;

    /**
     * Load the user from user file.
     * @return user
     */
    public static User load() {
        File userFile = null;
        User user = null;

        File usersDir = getUsersDir();
        if (usersDir != null) {
            userFile = new File(usersDir, USER_FILE);
        }

        // A missing directory or file gives null without an exception; a read or parse failure is
        // logged and also gives null.
        if (userFile != null && userFile.exists()) {
            try {
                JSONObject json = FileUtils.readJson(userFile);
                // A missing entry gives optString's empty string or optInt's 0.
                user = new User(
                        json.optString("username", ""),
                        json.optString("password"),
                        json.optInt("roleId"),
                        json.optString("subdomain"),
                        json.optString("serviceHost"));
            } catch (JSONException | IOException e) {
                Timber.e("Failed to load user file for user");
            }
        }
        return user;
    }

    /**
     * Builds <filesDir>/users/ and creates it on first use. It returns null only when the
     * directory is absent and mkdirs fails, so callers must be ready for null.
     */
    public static File getUsersDir() {
        String appFilesDir =
                EduApplication.getAppContext().getFilesDir().getAbsolutePath();
        File usersDir = new File(appFilesDir + File.separatorChar +
                USERS_DIR + File.separatorChar);
        if(!usersDir.exists()) {
            if(!usersDir.mkdirs()) {
                usersDir = null;
            }
        }
        return usersDir;
    }

    // Save user object into user file
    public static User save(String username, String password, int userRole,
                            String tenant, String serviceHost) {
        // A repeated save for the same username keeps the earlier in-memory password, tenant and
        // host, while the file below still gets the new values.
        if (instance == null || !instance.username.equals(username)) {
            instance = new User(username, password, userRole, tenant, serviceHost);
        }
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            // The password passes through UserTable.hashPassword with the username before it is
            // written, so the file never holds it as given.
            json.put("password", UserTable.hashPassword(username, password));
            json.put("roleId", userRole);
            json.put("subdomain", tenant);
            json.put("serviceHost", serviceHost);

            // The write result is not checked, and the cached instance is returned whether or not
            // the file was written.
            writeUserFile(username, json);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        return instance;
    }

    /**
     * Synchronized on the class, so two concurrent writes to the single user file do not
     * interleave. A null json returns false and leaves the file untouched; otherwise the file is
     * overwritten with the JSON text.
     */
    public static synchronized boolean writeUserFile(String username,
                                                     JSONObject json) {
        if (json == null) {
            return false;
        }

        File usersDir = getUsersDir();

        File userFile = new File(usersDir, USER_FILE);
        return FileUtils.writeFile(userFile, json.toString());
    }

    private User(String username) {
        this.username = username;
    }

    public User(String username, String password, int roleId, String subdomain, String serviceHost) {
        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.serviceHost = serviceHost;
    }

    public String getPassword() {
        return password;
    }

    public String getServiceHost() {
        return serviceHost;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public String getUsername() {
        return username;
    }
}
