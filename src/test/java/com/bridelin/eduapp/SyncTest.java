/*
 * Robolectric tests of the two sync calls on the page's androidLoginJS bridge. setUp opens the
 * database, starts BackendStandIn and opens the main screen from student1's login, as
 * MainActivityTest does, then takes the bridge from the WebView. syncCurriculum must save the
 * curriculum so that an offline getUserCurriculum can answer from it. syncData must upload page
 * activity that was stored while offline. After each bridge call the main looper is idled so
 * posted work finishes before the checks.
 */
package com.bridelin.eduapp;

import android.webkit.WebView;

import com.bridelin.eduapp.backend.BackendStandIn;
import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.js.LoginInterface;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private BackendStandIn backend;
    private WebView webView;
    private LoginInterface bridge;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        backend = TestSupport.startBackend();
        webView = TestSupport.openMainScreen().findViewById(R.id.webView);
        // The cast holds because MainActivity registers a LoginInterface under this name, as
        // MainActivityTest asserts.
        bridge = (LoginInterface) shadowOf(webView).getJavascriptInterface("androidLoginJS");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Makes a POST as the page does: its script reports the request, then the WebView asks the client. */
    private String pageRequest(String path, String body) throws Exception {
        // There is no null check: if the client does not intercept the request, this throws a
        // NullPointerException.
        byte[] answer = TestSupport.pagePost(webView, AppConstants.serviceHost + path, body).getData().readAllBytes();
        return new String(answer, StandardCharsets.UTF_8);
    }

    /**
     * Id 0 gives the saved top-level list of subjects. Any other id gives the items of the first
     * curriculum entry saved for that subject; subject(201), for example, lists the items of
     * subject 201.
     */
    private static JSONArray subject(int subjectId) throws Exception {
        JSONArray curriculum = DatabaseAdapter.getInstance().findUserSubject(101, subjectId).getJSONArray("curriculum");
        return subjectId == 0 ? curriculum : curriculum.getJSONObject(0).getJSONArray("items");
    }

    @Test
    public void syncCurriculumKeepsTheCurriculumForOfflineUse() throws Exception {
        // overrideSession is needed because the login in setUp already holds a session for
        // student1, and a second login without it is refused.
        String login = "{\"username\":\"student1\",\"password\":\"secret1\",\"overrideSession\":true}";
        Request validate = new Request.Builder().url(backend.getBaseUrl() + "/user/validateUser")
                .post(RequestBody.create(MediaType.parse("application/json"), login)).build();
        JSONObject answer = new JSONObject(new OkHttpClient().newCall(validate).execute().body().string());
        // The sessionId is copied into userInfo so syncCurriculum gets both in one JSON string.
        JSONObject userInfo = answer.getJSONObject("userInfo").put("sessionId", answer.getString("sessionId"));

        bridge.syncCurriculum(userInfo.toString());
        // AsyncTasks already run in line; idling runs whatever they posted to the main thread.
        ShadowLooper.idleMainLooper();

        JSONArray top = subject(0);
        assertEquals(2, top.length());
        assertEquals(201, top.getJSONObject(0).getInt("id"));
        assertEquals(202, top.getJSONObject(1).getInt("id"));
        // Subject 201 is saved with its two items, which the offline request below reads back.
        assertEquals(2, subject(201).length());
        assertEquals("Plants", subject(202).getJSONObject(0).getString("title"));

        AppUtils.setOnline(false);
        // Offline, the answer comes from what syncCurriculum saved.
        JSONObject offline = new JSONObject(pageRequest("/user/getUserCurriculum", "{\"userId\":101,\"userSubjectId\":201}"));
        JSONArray items = offline.getJSONArray("curriculum").getJSONObject(0).getJSONArray("items");
        assertEquals("Fractions", items.getJSONObject(0).getString("title"));
        assertEquals("Geometry", items.getJSONObject(1).getString("title"));
    }

    @Test
    public void syncDataUploadsThePageActivityStoredOffline() throws Exception {
        // With nothing stored offline, syncData must upload nothing.
        AppUtils.setOnline(true);
        bridge.syncData();
        ShadowLooper.idleMainLooper();
        assertTrue(backend.getReceivedPageActivities().isEmpty());

        AppUtils.setOnline(false);
        String page = "{\"sessionId\":\"s1\",\"userInfo\":{\"userId\":101},\"pageActivities\":[{\"pageId\":5}]}";
        // Offline, addPageActivity stores the body and answers with exactly the text
        // AppConstants.JSON_RESULT_TRUE.
        assertEquals(AppConstants.JSON_RESULT_TRUE, pageRequest(AppConstants.SERVICE_ADD_PAGE_ACTIVITY, page));
        AppUtils.setOnline(true);
        // Back online, syncData sends the stored row. It must reach the backend once, with its
        // sessionId, userInfo and activities unchanged.
        bridge.syncData();
        ShadowLooper.idleMainLooper();

        List<JSONObject> received = backend.getReceivedPageActivities();
        assertEquals(1, received.size());
        assertEquals("s1", received.get(0).getString("sessionId"));
        assertEquals(101, received.get(0).getJSONObject("userInfo").getInt("userId"));
        assertTrue(received.get(0).getJSONArray("pageActivities").toString().contains("{\"pageId\":5}"));
    }
}
