/*
 * Holds the app's shared constants: preference keys, role ids, timeouts, service paths, payload
 * keys, login error codes, file names and build templates. It also holds mutable static state:
 * serviceHost and the two URLs built from it. The static initializer computes those URLs from the
 * initial host, and setServiceHost recomputes them, so readers of validateUserUrl or curriculumUrl
 * see the host that was set last. Loading the class runs the static block once.
 */
package com.bridelin.eduapp.util;

import com.bridelin.eduapp.content.MissingLocalContentPolicy;

import json.adapter.JacksonAdapter;
import json.reader.JacksonReaderAdapter;
import lib.json.core.JsonConfig;

import timber.log.Timber;

public class AppConstants {

    /**
     * Global constants.
     */
    public static final String API_KEY = "apikey";
    public static final String AUTHORITY = "com.bridelin.eduapp.telangana.provider";

    /**
     * HTTP headers.
     */
    public static final String APPLICATION_JSON = "application/json";

    /**
     * Global preferences.
     */
    public static final String PREFS_CURRENT_USER = "currentUser";
    public static final String PREFS_LAST_USER = "lastUser";
    public static final String PREFS_MISSING_LOCAL_CONTENT_POLICY =
            "missingLocalContentPolicy";
    /**
     * Name of the legacy SharedPreferences file that AppPreferences imports from. The PREFS_ keys
     * above and below use the same strings as the matching AppPreferences KEY_ constants.
     */
    public static final String PREFS_NAME = "bridelinPreferences";
    public static final String PREFS_SERVER_HOST = "serverHost";
    public static final String PREFS_SERVER_PORT = "serverPort";
    public static final String PREFS_SERVER_ROOT_PATH = "serverRootPath";

    public static final long MIN_SPACE_FOR_DOWNLOAD = 0x20000000L;
    // Bridelin roles
    public static final int PARENT_ROLE_ID = 5;
    public static final int STUDENT_ROLE_ID = 4;
    public static final int TEACHER_ROLE_ID = 3;

    // Global preferences
    public static final String PREF_PASSWORD = "password";
    public static final String PREF_SUBDOMAIN = "sudomain";
    public static final String PREF_UNAME = "username";

    // Server connection related
    public static final int CONNECTION_TIMEOUT = 1000 * 20;
    public static final int CONNECTION_TIMEOUT_PING = 1000 * 10;
    public static final int SOCKET_TIMEOUT_PING = 1000 * 3;
    public static final int SOCKET_TIMEOUT = 1000 * 60;
    public static final int TYPE_NOT_CONNECTED = -1325;

    // path
    public static final String THUMB_CONTENT_FOLDER = "thumb/";
    /**
     * Resolves to "/thumb/content/".
     */
    public static final String THUMB_CONTENT_ROOT_PATH = "/" + THUMB_CONTENT_FOLDER + "content/";

    // API paths
    public static final String SERVICE_VALIDATE_USER_PATH = "/user/validateUser";
    public static final String SERVICE_GET_USER_CURRICULUM_PATH = "/user/getUserCurriculum";
    public static final String SERVICE_GET_USER_K_PATH = "/user/getUserK";
    public static final String SERVICE_ADD_PAGE_ACTIVITY = "/user/addPageActivity";
    public static final String SERVICE_ADD_CONTENT_ACTIVITY = "/user/addContentActivity";
    public static final String SERVICE_ADD_SESSION_ACTIVITY = "/user/addSessionActivity";
    public static final String SERVICE_CHECK_FOR_UPDATES_PATH = "/user/isCheckForUpdatesEnabled";

    public static final String SERVICE_PING_PATH = "/ping/health-check";

    // Payload keys
    public static final String CONTENT_ACTIVITIES = "contentActivities";
    /**
     * PageActivityTask sends its batch under this key, together with SERVICE_ADD_PAGE_ACTIVITY.
     */
    public static final String PAGE_ACTIVITIES = "pageActivities";
    public static final String SESSION_ACTIVITIES = "sessionActivities";
    public static final String SESSION_ERROR = "sessionError";

    // Validate error
    public static final String VALIDATE_ERROR_USERPASS = "invalidUsernamePassword";
    public static final String VALIDATE_ERROR_ACTIVE_SESSION_EXISTS =
            "activeUserSessionExists";
    public static final String VALIDATE_ERROR_NO_ACTIVE_GRADES = "noActiveGrades";
    public static final String VALIDATE_ERROR_ORG_INACTIVE = "orgOrInstNotActive";
    public static final String VALIDATE_ERROR_NO_ACTIVE_SUBJECTS = "noActiveSubjects";
    public static final String VALIDATE_ERROR_USER_NOT_ACTIVE = "userNotActive";
    public static final String VALIDATE_ERROR_USER_NOT_FOUND = "userNotFound";
    public static final String VALIDATE_ERROR_USER_NOT_REGISTERED = "userNotRegistered";
    public static final String VALIDATE_USER_USERAGENT = "android";
    public static final String VALIDATE_ERROR_TGSB_PAYMNET_NOT_RECEIVED = "tgsbUnpaid";
    // Extensions
    public static final String JSON_EXT = "json";
    public static final String USER_FILE = "user.json";

    public static final String BRAND_ANDHRA = "andhra";
    public static final String BRAND_BRIDELIN = "bridelin";

    public static final String HTML_INDEX = "index.html";
    public static final String HTML_PATH = "html_resource";


    public static final String APP_EXTERN_RESOURCE_DIR = "tsedu-content";

    public static final String APK_DOWNLOAD_DIR = "tsedu-content/apkDownload";

    public static final String APP_UPDATE_URL = "http://appupdate.vendor.example/android/tablet";
    public static final String ACCOUNT_TYPE = "com.bridelin.eduapp.telangana";

    public static final String JSON_RESULT_TRUE = "{\"result\":true}";
    public static final String JSON_RESULT_FALSE = "{\"result\":false}";

    // App host
    public static final String DEFAULT_SERVICE_HOST = "app-api.vendor.example";
    /**
     * Each '.' becomes '_'. The value is computed once from the default host and is not changed by
     * setServiceHost.
     */
    public static String hostKey = DEFAULT_SERVICE_HOST.replace(".", "_");
    public static final String UUID_NIL = "00000000-0000-0000-0000-000000000000";

    private static final String TAG = "Constant";

    /**
     * Fixed at DO_NOTHING; because the field is final it cannot change at runtime.
     */
    public static final MissingLocalContentPolicy missingContentPolicy =
            MissingLocalContentPolicy.DO_NOTHING;

    /**
     * Change this through setServiceHost so the derived URLs follow. Assigning the field directly
     * leaves validateUserUrl and curriculumUrl built from the old host.
     */
    public static String serviceHost = "https://tg-api-p.apihost.example";
    public static String validateUserUrl, curriculumUrl,
            connectivityCheckUrl;

    static {
        // Builds a configuration of the bundled library; the built result is not kept.
        JsonConfig.Builder builder = JsonConfig.builder();
        builder.jsonAdapter(new JacksonAdapter());
        builder.readerSource(new JacksonReaderAdapter());
        builder.build();

        // The connectivity check uses a fixed address that does not depend on serviceHost.
        connectivityCheckUrl = "https://www.google.com";
        // Both URLs are plain concatenations, so a serviceHost that ends in '/' would produce a
        // double slash before the path.
        curriculumUrl = serviceHost + SERVICE_GET_USER_CURRICULUM_PATH;
        validateUserUrl = serviceHost + SERVICE_VALIDATE_USER_PATH;
    }

    /**
     * Template with four %s placeholders.
     */
    public static final String APK_FILE_NAME = "EduApp-%s-%s-%s-%s.apk";
    public static final String APK_BUCKET_NAME = "vendor-build-mum";
    /**
     * Template with two %s placeholders.
     */
    public static final String APK_BUCKET_KEY = "client/dev/%s/apk/%s";
    public static final String LOGO_IMG_INVERT_FILE_NAME = "logo_invert.png";
    public static final String LOGO_IMG_FILE_NAME = "logo.png";

    /**
     * Chooses by substring. Any host containing "tg-api-d" gives the d name, and every other host,
     * including the initial one, gives the p name.
     */
    public static String getEc2Name() {
        return serviceHost.contains("tg-api-d") ?
                "tg-api-d-ec2" : "tg-api-p-ec2";
    }

    /**
     * Recomputes validateUserUrl and curriculumUrl from the new host; connectivityCheckUrl and
     * hostKey keep their values.
     */
    public static void setServiceHost(String newHost) {
        serviceHost = newHost;
        validateUserUrl = serviceHost + SERVICE_VALIDATE_USER_PATH;
        curriculumUrl = serviceHost + SERVICE_GET_USER_CURRICULUM_PATH;
        Timber.d("Service host set to %s", validateUserUrl);
    }
}
