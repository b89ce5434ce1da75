/*
 * Uploads the page activities of one user on a background thread. It makes one local database
 * query with BATCH_SIZE as its limit argument and sends the resulting array through
 * WebService.syncPayload, under the pageActivities payload key and the add-page-activity service
 * path. The boolean outcome goes to a callback on the UI thread, and any exception becomes false.
 * Each run makes a single query and a single upload.
 */
package com.bridelin.eduapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.service.WebService;

import org.json.JSONArray;

import static com.bridelin.eduapp.util.AppConstants.PAGE_ACTIVITIES;
import static com.bridelin.eduapp.util.AppConstants.SERVICE_ADD_PAGE_ACTIVITY;

public class PageActivityTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = PageActivityTask.class.getSimpleName();

    private final PageActivityCallback callback;
    private String title, message;
    private final int userId;
    /**
     * Passed to queryPendingSyncable together with the user id, so each run covers at most this
     * many rows if the query applies it as a limit.
     */
    private static final int BATCH_SIZE = 10;

    public interface PageActivityCallback {
        void onResult(boolean success, String message, String title);
        void onCancelled();
    }

    public PageActivityTask(Context context, PageActivityCallback callback, int userId) {
        this.callback = callback;
        this.userId = userId;
    }

    /**
     * Whatever the query returns, including an empty array, is passed on without being inspected.
     */
    private boolean uploadPageActivities() {
        JSONArray payload = DatabaseAdapter.getInstance().queryPendingSyncable(
                DatabaseAdapter.TableType.PAGE_ACTIVITY, this.userId, BATCH_SIZE);

        return WebService.syncPayload(payload, PAGE_ACTIVITIES, SERVICE_ADD_PAGE_ACTIVITY);
    }

    /**
     * Exceptions from the query or the upload are swallowed, so the callback sees only false.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return uploadPageActivities();
        } catch (Exception e) {
            // Reported as an unsuccessful upload
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success, message, title);
    }

    @Override
    protected void onCancelled() {

        callback.onCancelled();
    }
}
