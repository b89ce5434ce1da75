/*
 * Talks to the remote service over HTTP using two shared OkHttp clients: a default one and a ping
 * one with shorter timeouts. syncCurriculum, syncPayload and login build JSON bodies, post them
 * synchronously, and read the reply through readResponseBody. That method returns the body text or
 * null and always closes the body. Failures are logged and turned into a false result or a default
 * object rather than thrown. All calls block, so callers must run them off the main thread.
 */
package com.bridelin.eduapp.service;

import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.util.AppConstants;
import com.google.firebase.iid.FirebaseInstanceId;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WebService {

    public static final String AUTHORIZATION_SCHEME_NAME = "BRIDELIN-SESSION";
    public static final int SESSION_ERROR = 567432;
    public static final String AUTHORIZATION_SESSION_ID_KEY = "sessionId";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String X_TEL_API_KEY_HEADER = "x-tel-api-key";
    private static final String X_TEL_API_KEY_VALUE = "YOUR_API_KEY";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_TYPE_VALUE = "application/json";
    private static final int HTTP_STATUS_UNAUTHORIZED = 401;
    private static final String TAG = "WebService";
    private static OkHttpClient pingClient;
    private static OkHttpClient defaultClient;

    /**
     * Produces e.g. "BRIDELIN-SESSION sessionId=abc123".
     */
    public static String buildAuthHeader(String sessionId) {
        return AUTHORIZATION_SCHEME_NAME + " " + AUTHORIZATION_SESSION_ID_KEY + "=" + sessionId;
    }


    /**
     * Built on first use and reused afterwards. The synchronized lock stops two threads from each
     * building a client.
     */
    private static synchronized OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(AppConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            builder.readTimeout(AppConstants.SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
            defaultClient = builder.build();
        }
        return defaultClient;
    }

    // Derived from the default client with shorter timeouts
    private static synchronized OkHttpClient getPingClient() {
        if (pingClient == null) {
            // newBuilder keeps the default client's connection pool and dispatcher and changes
            // only the timeouts.
            OkHttpClient.Builder builder = getDefaultClient().newBuilder();
            builder.connectTimeout(AppConstants.CONNECTION_TIMEOUT_PING, TimeUnit.MILLISECONDS);
            builder.readTimeout(10000, TimeUnit.MILLISECONDS);
            pingClient = builder.build();
        }
        return pingClient;
    }

    /**
     * Downloads the user's curriculum, then the items of each subject, and stores them locally.
     */
    public static boolean syncCurriculum(JSONObject payload) {
        boolean result = false;
        try {
            // The lists give cheap duplicate checks, and the JSONArray keeps the same unique ids
            // in first-seen order for the request bodies.
            final List<Integer> gradeIds = new ArrayList<>();
            final List<Integer> sectionIds = new ArrayList<>();
            final JSONArray uniqueSectionIds = new JSONArray();
            int userId = payload.getInt("id");
            // optString gives an empty string when the session id is missing. The getInt and
            // getJSONArray calls around it instead throw JSONException, which ends the method with
            // false.
            String token = payload.optString(AUTHORIZATION_SESSION_ID_KEY);
            JSONArray stores = payload.getJSONArray("storeIds");
            final JSONArray userGrades = payload.getJSONArray("userGrades");
            if (userGrades != null) {
                for (int j = 0; j < userGrades.length(); j++) {
                    JSONObject userGradeEntry = userGrades.getJSONObject(j);
                    int gradeId = userGradeEntry.getJSONObject("grade").getInt("id");
                    // For example, grades [{grade 3, sections [7, 9]}, {grade 3, sections [9,
                    // 11]}] yield gradeIds [3] and section ids [7, 9, 11].
                    if (!gradeIds.contains(gradeId)) {
                        gradeIds.add(gradeId);
                    }
                    JSONArray sections = userGradeEntry.getJSONArray("userSections");
                    for (int k = 0; k < sections.length(); k++) {
                        int sectionId = sections.getJSONObject(k).getInt("sectionId");
                        if (!sectionIds.contains(sectionId)) {
                            sectionIds.add(sectionId);
                            uniqueSectionIds.put(sectionId);
                        }
                    }
                }
            }

            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("userId", userId);
            jsonBody.put(AUTHORIZATION_SESSION_ID_KEY, token);
            jsonBody.put("sectionIds", uniqueSectionIds);
            jsonBody.put("storeIds", stores);

            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toString());
            Request.Builder builder = new Request.Builder();
            Request request = builder.url(AppConstants.curriculumUrl)
                    .post(body)
                    .addHeader(AUTHORIZATION_HEADER, buildAuthHeader(token))
                    .addHeader(CONTENT_TYPE_HEADER, CONTENT_TYPE_VALUE)
                    .build();
            // execute() blocks the calling thread until the reply arrives or a timeout expires.
            Response response = getDefaultClient().newCall(request).execute();
            String responseString = readResponseBody(response);
            if (responseString != null) {
                JSONObject responseBody = new JSONObject(responseString);
                // A missing "result" field throws JSONException, which is caught below and gives
                // false.
                if (responseBody.getBoolean("result")) {
                    // The curriculum reply is saved with the flag false, and each per-subject
                    // reply below is saved with true.
                    DatabaseAdapter.getInstance().saveUserSubject(userId, responseBody, false);
                    // Sync the items of each subject in the curriculum
                    final JSONArray curriculum = responseBody.getJSONArray("curriculum");
                    // Subjects are fetched one at a time. An exception on any of them stops the
                    // loop and returns false, while subjects saved before it stay saved.
                    for (int i = 0; i < curriculum.length(); i++) {
                        int userSubjectId = curriculum.getJSONObject(i).getInt("id");
                        final JSONObject payloadBody = new JSONObject();
                        payloadBody.put(AUTHORIZATION_SESSION_ID_KEY, token);
                        payloadBody.put("sectionIds", uniqueSectionIds);
                        payloadBody.put("storeIds", stores);
                        // Unlike the first request, this body carries userSubjectId and no userId,
                        // and it goes to the same URL.
                        payloadBody.put("userSubjectId", userSubjectId);
                        RequestBody payloadRequestBody = RequestBody.create(JSON_MEDIA_TYPE, payloadBody.toString());
                        Request.Builder payloadRequest = new Request.Builder();
                        Request curriculumRequest = payloadRequest.url(AppConstants.curriculumUrl)
                                .post(payloadRequestBody)
                                .addHeader(AUTHORIZATION_HEADER, buildAuthHeader(token))
                                .addHeader(CONTENT_TYPE_HEADER, CONTENT_TYPE_VALUE)
                                .build();
                        Response curriculumResponse = getDefaultClient().newCall(curriculumRequest).execute();
                        String curriculumResponseString = readResponseBody(curriculumResponse);
                        if (curriculumResponseString != null) {
                            JSONObject curriculumResponseBody = new JSONObject(curriculumResponseString);
                            if (curriculumResponseBody.getBoolean("result")) {
                                DatabaseAdapter.getInstance().saveUserSubject(userId, curriculumResponseBody, true);
                            }
                        }
                    }
                }
            }
            // Reached once every request has finished without an IOException or JSONException.
            // This holds even when a reply was null or its result flag was false.
            result = true;
        } catch (IOException | JSONException e) {
            Timber.e("Failed to load curriculum");
        }

        return result;
    }

    /**
     * Checks whether the web service can be reached.
     */
    public static boolean pingService() {
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(AppConstants.connectivityCheckUrl)
                .build();

        // try-with-resources closes the response. Only a 2xx status counts as reachable, and any
        // exception returns false.
        try (Response response = getPingClient().newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            Timber.d("Unable to ping web service.");
        }

        return false;
    }

    /**
     * Posts the given payloads to the service and returns its result flag.
     */
    public static boolean syncPayload(JSONArray payloadArray, String objectKey, String urlPostfix) {
        boolean result = false;
        try {
            // An empty array sends nothing and returns false.
            if (payloadArray.length() > 0) {
                final JSONArray payloadBody = new JSONArray();
                for (int i = 0; i < payloadArray.length(); i++) {
                    // Each element must have the shape {payload: {objectKey: [...], sessionId,
                    // userInfo}}. Its array is added whole, so two rows holding [a, b] and [c]
                    // produce [[a, b], [c]].
                    payloadBody.put(payloadArray.getJSONObject(i).getJSONObject("payload").getJSONArray(objectKey));
                }

                JSONObject jsonBody = new JSONObject();
                // The session id and userInfo are taken from the first element only.
                jsonBody.put(AUTHORIZATION_SESSION_ID_KEY, payloadArray.getJSONObject(0).getJSONObject("payload").getString(AUTHORIZATION_SESSION_ID_KEY));
                jsonBody.put("userInfo", payloadArray.getJSONObject(0).getJSONObject("payload").getJSONObject("userInfo"));
                jsonBody.put(objectKey, payloadBody);

                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toString());
                Request.Builder builder = new Request.Builder();
                // This request authenticates with the API key header instead of the session header
                // used by syncCurriculum.
                Request request = builder.url(AppConstants.serviceHost + urlPostfix)
                        .post(body)
                        .addHeader(X_TEL_API_KEY_HEADER, X_TEL_API_KEY_VALUE)
                        .addHeader(CONTENT_TYPE_HEADER, CONTENT_TYPE_VALUE)
                        .build();

                Response response = getDefaultClient().newCall(request).execute();
                String responseString = readResponseBody(response);
                if (responseString != null) {
                    JSONObject responseBody = new JSONObject(responseString);
                    result = responseBody.getBoolean("result");
                }
            }
        } catch (IOException | JSONException e) {
            Timber.e("Failed to sync %s", objectKey);
        }
        return result;
    }

    /**
     * Reads the whole response body as a string, streaming it when large or of unknown length.
     */
    public static String readResponseBody(Response response) {
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            try {
                // contentLength() is -1 when the length is unknown. Bodies of unknown length, or
                // of 512 * 1024 = 524288 bytes or more, are read in 2048-char chunks. Smaller
                // bodies are read in one call.
                if (responseBody.contentLength() < 0 || responseBody.contentLength() >= 512 * 1024) {
                    StringBuilder responseBuilder = new StringBuilder();
                    char[] buffer = new char[2048];
                    Reader reader = new BufferedReader(responseBody.charStream());
                    int read;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((read = reader.read(buffer)) > 0) {
                        responseBuilder.append(buffer, 0, read);
                    }
                    return responseBuilder.toString();
                } else {
                    return responseBody.string();
                }
            } catch (IOException e) {
                Timber.e("Failed to ready http response body");
            } finally {
                // The body is closed on both paths, whether the read succeeds or fails.
                responseBody.close();
            }
        }
        // Null means the body was absent or could not be read, and callers treat that as no
        // result.
        return null;
    }

    /**
     * Validates the user's credentials together with the device token.
     */
    public static JSONObject login(String username, String password, boolean overrideSession) {
        JSONObject validateResponse = new JSONObject();
        try {
            // This default {result: false} is returned whenever the request or parsing fails.
            validateResponse.put("result", false);

            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            Timber.d("TOKEN_whenLogin");
            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("username", username);
            jsonBody.put("password", password);
            jsonBody.put("deviceToken", deviceToken);
            jsonBody.put("isApk",true);
            jsonBody.put("overrideSession",overrideSession);

            //  sent to authenticate user
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toString());
            Request.Builder builder = new Request.Builder();
            // The login request carries no authorization header, since no session exists yet.
            Request request = builder.url(AppConstants.validateUserUrl)
                    .post(body)
                    .build();

            Response response = getDefaultClient().newCall(request).execute();
            String responseString = readResponseBody(response);
            if (responseString != null) {
                // The server's JSON replaces the default object entirely. If parsing throws, the
                // assignment does not happen and the default stays.
                validateResponse = new JSONObject(responseString);
            }



        } catch (IOException | JSONException e) {
            Timber.e("Failed to validate user %s", username);
        }

        return validateResponse;
    }
}
