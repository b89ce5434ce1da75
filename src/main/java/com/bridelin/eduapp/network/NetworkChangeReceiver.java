package com.bridelin.eduapp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bridelin.eduapp.R;
import com.bridelin.eduapp.service.WebService;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public final static String EXTRA_IS_CONNECTED = "isConnected";
    public final static String ACTION_CONNECTIVITY_CHANGED = "com.bridelin.CONNECTIVITY_CHANGED";
    private static final String TAG = "NetworkChangeReceiver";
    /**
     * Upper bound for the retry delay: 30 minutes in milliseconds (1,800,000).
     */
    private static final long MAX_DELAY = 30 * 60 * 1000;
    private ExecutorService executor = null;
    /**
     * Starts at 5 seconds, doubles after each failed retry and is reset to 5 seconds on a
     * successful ping.
     */
    private long retryDelay = 5000;
    private Future<?> pendingTask = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Get extra data included in the Intent
        boolean hasConnectivity = !intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Timber.d("Has Connectivity: %b", hasConnectivity);
        // On mobile, rebroadcast the connectivity state as an internal intent
        if (context.getResources().getBoolean(R.bool.is_mobile)) {
            Intent connectivityIntent = new Intent();
            connectivityIntent.putExtra(EXTRA_IS_CONNECTED, hasConnectivity);
            connectivityIntent.setAction(ACTION_CONNECTIVITY_CHANGED);
            context.sendBroadcast(connectivityIntent);
        } else if (hasConnectivity) {
            // One single-thread executor per receiver instance, so checks and their retries run
            // one at a time in order.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            // Only the newest connectivity check should keep running; cancel(true) interrupts a
            // task sleeping before its retry.
            if (pendingTask != null) {
                pendingTask.cancel(true);
            }
            // On mobile builds no check runs; the state is only rebroadcast internally.
            pendingTask = executor.submit(new ConnectivityCheckTask(context));
        } else {
            AppUtils.setOnline(false);
        }
    }

    /**
     * Pings the web service and, while it stays unreachable, retries with a doubling delay.
     */
    private class ConnectivityCheckTask implements Runnable {
        private final Context context;

        public ConnectivityCheckTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            boolean reachable = false;
            try {
                // Any exception counts as unreachable, so the retry path still runs.
                reachable = WebService.pingService();
            } catch (Exception e) {
                // swallow
            }
            Timber.d("Is service reachable?: %b", reachable);
            AppUtils.setOnline(reachable);
            if (!reachable) {
                Timber.d("Waiting for: %d", retryDelay);
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    // Cancelled by a newer check, which schedules its own retries.
                    Timber.w(e, "");
                    return;
                }
                // Retries only if there is a network and nothing has marked the app
                // online in the meantime. Delays go 5s, 10s, 20s and so on, capped at MAX_DELAY.
                if (AppUtils.getNetworkType(context) != AppConstants.TYPE_NOT_CONNECTED && !AppUtils.getOnline()) {
                    retryDelay *= 2;
                    retryDelay = Math.min(retryDelay, MAX_DELAY);
                    executor.execute(new ConnectivityCheckTask(context));
                }
            } else {
                retryDelay = 5000;
            }
        }
    }
}
