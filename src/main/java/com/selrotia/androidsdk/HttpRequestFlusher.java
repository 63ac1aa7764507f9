/*
 * Sends the requests queued in RequestStore on a timer and removes each one the server answers
 * with a 2xx status. getInstance keeps one flusher per application context; start schedules flush
 * on a daemon Timer at the configured interval, and stop cancels it. Within a pass, requests go
 * oldest first, and one that fails or is refused stays stored for the next tick while later ones
 * are still tried.
 */
package com.selrotia.androidsdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

// Every flush interval, POSTs the stored requests, oldest first, and deletes each one the server accepted.
class HttpRequestFlusher {
    private static final String TAG = "HttpRequestFlusher";
    private static final String TRACKER_ID_HEADER = "X-Tracker-Id";

    private static HttpRequestFlusher INSTANCE = null;

    private final Context context;
    private Timer timer;

    private HttpRequestFlusher(Context context) {
        this.context = context;
    }

    synchronized static HttpRequestFlusher getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Comparing application contexts lets any Activity or Service context reach the same
        // flusher; a different application context replaces it with a new one.
        if (INSTANCE == null || INSTANCE.context != applicationContext) {
            INSTANCE = new HttpRequestFlusher(applicationContext);
        }
        return INSTANCE;
    }

    synchronized void start() throws SelrotiaException {
        // Needs a running Selrotia, whose getInstance exception passes to the caller; 30 s becomes
        // 30000 ms, computed in long through 1000L, and the first flush runs one interval after
        // start, not at once.
        long intervalMillis = Selrotia.getInstance().getConfig().flushIntervalSeconds * 1000L;
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                flush();
            }
        }, intervalMillis, intervalMillis);
    }

    synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void flush() {
        String trackerId;
        try {
            // Read on every tick; if it fails, this tick sends nothing and the queue is left as it
            // is.
            trackerId = Selrotia.getInstance().getTrackerId();
        } catch (SelrotiaException e) {
            Log.w(TAG, e.getMessage());
            return;
        }
        RequestStore requestStore = RequestStore.getInstance(context);
        for (RequestStore.Request request : requestStore.getRequests()) {
            if (post(request, trackerId)) {
                requestStore.deleteRequest(request.id);
            }
        }
    }

    private boolean post(RequestStore.Request request, String trackerId) {
        HttpURLConnection connection = null;
        try {
            // Each request goes to the endpoint stored with it, not to the current environment; a
            // malformed URL is an IOException and is handled below.
            connection = (HttpURLConnection) new URL(request.endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty(TRACKER_ID_HEADER, trackerId);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // 204 / 100 = 2 counts as accepted; 404 / 100 = 4 leaves the request stored to be
            // retried.
            boolean accepted = status / 100 == 2;
            if (!accepted) {
                Log.w(TAG, "server answered " + status + " to request " + request.id + "; keeping it");
            }
            return accepted;
        } catch (IOException e) {
            Log.w(TAG, "failed to send request " + request.id + ": " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
