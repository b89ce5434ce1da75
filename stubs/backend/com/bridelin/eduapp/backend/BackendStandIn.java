// Stand-in for the app's backend API server, used only by tests and the launcher.
package com.bridelin.eduapp.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/** Minimal in-memory backend: login, curriculum and page-activity endpoints. */
public final class BackendStandIn {
    private static final String DATA = "backend-data.json";
    private static final String DATA_PATH = "stubs/backend/com/bridelin/eduapp/backend/" + DATA;
    private static final String[] USER_INFO_KEYS =
            {"id", "userName", "token", "subdomain", "roles", "storeIds", "userGrades"};

    private final HttpServer server;
    private final JSONArray users;
    private final Map<String, JSONObject> sessions = new HashMap<>();   // sessionId -> user
    private final Map<Integer, String> activeSessions = new HashMap<>(); // userId -> sessionId
    private final List<JSONObject> pageActivities = new ArrayList<>();

    private BackendStandIn(int port) throws IOException {
        try {
            users = new JSONObject(readData()).getJSONArray("users");
        } catch (Exception e) {
            throw new IOException("Cannot load " + DATA + " (classpath or ./" + DATA_PATH + "): " + e, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn backend = new BackendStandIn(port);
        backend.server.start();
        return backend;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() { server.stop(0); }

    public synchronized List<JSONObject> getReceivedPageActivities() { return new ArrayList<>(pageActivities); }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.getBaseUrl()); // the server thread keeps the JVM running
    }

    private static String readData() throws IOException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream(DATA)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get(DATA_PATH)), StandardCharsets.UTF_8);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (route.equals("GET /ping/health-check")) {
                answer = result(true).toString();
            } else if (route.startsWith("POST /user/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                JSONObject out;
                switch (route) {
                    case "POST /user/validateUser": out = validateUser(req); break;
                    case "POST /user/getUserCurriculum":
                        out = curriculum(req, ex.getRequestHeaders().getFirst("Authorization")); break;
                    case "POST /user/addPageActivity": pageActivities.add(req); out = result(true); break;
                    default: status = 404; out = error("notFound");
                }
                answer = out.toString();
            } else {
                status = 404;
                answer = "{\"result\":false,\"error\":\"notFound\"}";
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"result\":false,\"error\":" + JSONObject.quote("badRequest: " + e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JSONObject validateUser(JSONObject req) throws Exception {
        JSONObject user = null;
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("userName").equals(req.optString("username", ""))) {
                user = users.getJSONObject(i);
            }
        }
        if (user == null) return error("userNotFound");
        String password = req.optString("password", "");
        String token = req.optString("userToken", "");
        boolean ok = !password.isEmpty() ? password.equals(user.getString("password"))
                : !token.isEmpty() && token.equals(user.getString("token"));
        if (!ok) return error("invalidUsernamePassword");
        int id = user.getInt("id");
        if (activeSessions.containsKey(id) && !req.optBoolean("overrideSession", false)) {
            return error("activeUserSessionExists");
        }
        String sessionId = UUID.randomUUID().toString();
        String old = activeSessions.put(id, sessionId);
        if (old != null) sessions.remove(old);
        sessions.put(sessionId, user);
        JSONObject info = new JSONObject();
        for (String key : USER_INFO_KEYS) info.put(key, user.get(key));
        return result(true).put("userInfo", info).put("sessionId", sessionId);
    }

    private JSONObject curriculum(JSONObject req, String authorization) throws Exception {
        String sessionId = req.optString("sessionId", "");
        if (sessionId.isEmpty() && authorization != null && authorization.contains("sessionId=")) {
            sessionId = authorization.substring(authorization.indexOf("sessionId=") + 10).trim();
        }
        JSONObject user = sessions.get(sessionId);
        if (user == null) return error("sessionError");
        JSONArray subjects = user.getJSONArray("subjects");
        int wanted = req.optInt("userSubjectId", 0);
        JSONArray out = new JSONArray();
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject subject = new JSONObject(subjects.getJSONObject(i).toString());
            if (wanted == 0) {
                subject.remove("items");
                out.put(subject);
            } else if (subject.getInt("id") == wanted) {
                out.put(subject);
            }
        }
        return out.length() == 0 && wanted != 0 ? result(false) : result(true).put("curriculum", out);
    }

    private static JSONObject result(boolean ok) throws Exception { return new JSONObject().put("result", ok); }

    private static JSONObject error(String code) throws Exception { return result(false).put("error", code); }
}
