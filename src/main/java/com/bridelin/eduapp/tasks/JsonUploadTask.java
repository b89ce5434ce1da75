/*
 * Sends one JSON object through WebService.syncCurriculum on a background thread and reports the
 * boolean outcome to a callback on the UI thread, along with the name it was given. Any exception
 * thrown during the upload becomes a false result instead of reaching the caller.
 */
package com.bridelin.eduapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bridelin.eduapp.service.WebService;

import org.json.JSONObject;

public class JsonUploadTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = JsonUploadTask.class.getSimpleName();
    private final String name;
    private final JSONObject payload;
    private final JsonUploadCallback callback;
    private String errorMessage, errorCode;

    public interface JsonUploadCallback {
        void onResult(boolean success, String name, String errorMessage, String errorCode);
        void onCancelled();
    }

    public JsonUploadTask(Context context, String name, JSONObject payload,
                          JsonUploadCallback callback) {
        this.payload = payload;
        this.name = name;
        this.callback = callback;
    }

    private boolean uploadPayload() {
        return WebService.syncCurriculum(payload);
    }

    /**
     * Exceptions are swallowed here, so the callback sees only success or failure and never the
     * exception itself.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return uploadPayload();
        } catch (Exception e) {
            // Reported as an unsuccessful upload
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the UI thread with the value from doInBackground; the error fields are passed as
        // they are currently held.
        callback.onResult(success, name, errorMessage, errorCode);
    }

    /**
     * AsyncTask calls this instead of onPostExecute when the task was cancelled, so each run ends
     * in exactly one of the two callback methods.
     */
    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
