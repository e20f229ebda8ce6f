/*
 * Refreshes the widget's data in the background through WorkManager. enqueue schedules one unique
 * run that needs the network. doWork reads the base URL and token from Store and GETs the today
 * endpoint. On success it passes the response's items array to WidgetData.save and then redraws
 * every widget. A 401 records the signed-out state and redraws, server errors and I/O failures ask
 * for a retry, and every other outcome fails without touching the stored items.
 */
package id.fenvilor.familyplus.notif;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches today's occurrences for the widget, stores them in WidgetData and draws the widget. */
public class WidgetWorker extends Worker {

    /**
     * Every enqueue uses this unique name, so at most one refresh is waiting at a time.
     */
    private static final String WORK_NAME = "familyplus-widget";
    /**
     * Applied to both the connect and the read, so one fetch can block for up to about 30 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public WidgetWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** One refresh after delayMs once the network is there; a newer request replaces a waiting one. */
    static void enqueue(Context c, long delayMs) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WidgetWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(
                        new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // REPLACE cancels the existing request under this name and starts the delay over, so
        // repeated enqueues collapse into the latest one.
        WorkManager.getInstance(c.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context c = getApplicationContext();
        String baseUrl = Store.baseUrl(c);
        String token = Store.token(c);
        // With either setting empty there is nothing to fetch. The widget is still redrawn, so an
        // empty token shows the sign-in message, and failure keeps WorkManager from retrying.
        if (baseUrl.isEmpty() || token.isEmpty()) {
            TodayWidget.renderAll(c);
            return ListenableWorker.Result.failure();
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + "/api/fp/today").openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Sent as AckSender sends it: the stored token as it is.
            conn.setRequestProperty("Authorization", token);
            // getResponseCode sends the request. A network error here surfaces as an IOException,
            // which is retried below.
            int code = conn.getResponseCode();
            if (code == 200) {
                // The body must be a JSON object with an items array, or a JSONException ends the
                // run in failure with the stored list kept. save runs before renderAll so the
                // redraw reads the new list.
                WidgetData.save(c, new JSONObject(read(conn.getInputStream())).getJSONArray("items"));
                TodayWidget.renderAll(c);
                return ListenableWorker.Result.success();
            }
            if (code == 401) {
                WidgetData.setSignedOut(c);
                TodayWidget.renderAll(c);
                return ListenableWorker.Result.failure();
            }
            // For example, 503 is retried with WorkManager's backoff, while 403 or 404 fail at
            // once and leave the stored list as it was.
            return code >= 500 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
        } catch (IOException e) {
            return ListenableWorker.Result.retry();
        } catch (JSONException e) {
            return ListenableWorker.Result.failure();
        } finally {
            // Runs on every path out of the try, including the early returns and the caught
            // exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // Try-with-resources closes the stream the caller passed in.
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at end of stream. The bytes are decoded as UTF-8 only
            // after all of them are collected, so a character split across two buffers stays
            // intact.
            for (int n; (n = body.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
