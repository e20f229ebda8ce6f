/*
 * Drives the app inside Robolectric as a scripted phone. start sets up the device shadows, a test
 * WorkManager and ML Kit's provider, launches MainActivity and keeps the Capacitor message
 * handler. exec parses one command and acts on the bridge, the clock, the notifications, the
 * widget, a push or a dialog. It then runs settle, which drains every looper and the app's ack
 * threads, and results, which reports what the web layer received and which activities were
 * started. State lives in the instance (activity, bridge, pending permission intent, callback
 * counter) and in the static script list of Screen, which results empties after each command.
 */
package id.fenvilor.familyplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.onesignal.core.internal.time.impl.Time;
import com.onesignal.notifications.INotificationServiceExtension;
import com.onesignal.notifications.internal.NotificationReceivedEvent;

import id.fenvilor.familyplus.notif.TodayWidget;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStore;

/**
 * The start: a phone under Robolectric that launches MainActivity, then plays the host's part, one
 * command a line: the web layer's calls, the clock, the notification shade, the launcher, OneSignal
 * and the user's answers to system dialogs. Each result is printed. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** The WebView's side of the bridge: keeps every script the native side evaluates. */
    @Implements(WebView.class)
    public static class Screen extends ShadowWebView {
        /**
         * Shared with results, which copies and empties it under the same lock. The list is
         * static, so start must clear it for each new Phone.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            // Delegates after recording, so the shadow's own handling of the script is unchanged.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Prefix of the scripts that deliver plugin results. results strips it and the trailing
     * parenthesis to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static boolean mlKitStarted;

    public static void main(String[] args) {
        // The path travels as a system property because JUnit constructs and runs the test itself
        // and passes it no arguments.
        if (args.length > 0) System.setProperty("phone.script", args[0]);
        org.junit.runner.Result r = new JUnitCore().run(Request.method(Phone.class, "run"));
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // Exits with 0 only when run passed, so a shell can tell that a script failed.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Runs the script of the file named by -Dphone.script, or of stdin. */
    @Test
    public void run() throws Exception {
        String path = System.getProperty("phone.script");
        InputStream in = path == null ? System.in : new FileInputStream(path);
        Phone phone = start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = lines.readLine()) != null; ) {
            // Blank and # lines are skipped without an echo. Every other line is echoed after "> "
            // and trimmed before it runs.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String out = phone.exec(line.trim());
            // (?m)^ matches the start of every line, so output of several lines is indented two
            // spaces line by line.
            if (!out.isEmpty()) System.out.println(out.replaceAll("(?m)^", "  "));
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private MessageHandler bridge;
    private Intent permissionDialog;
    /**
     * Incremented before each use, so callback ids start at "1" and stay unique for the life of
     * this Phone.
     */
    private int callbackId;

    /** Boots the phone and launches the app as the launcher does. */
    public static Phone start() throws InterruptedException {
        Phone p = new Phone();
        // The device: its keystore, a WebView, the wall clock, exact alarms off as Android 14
        // leaves them for a new install, no fingerprint or PIN yet, a launcher that pins widgets.
        AndroidKeyStore.install();
        // Gives the shadow a current WebView package, so code that asks which WebView is installed
        // finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The app's System.currentTimeMillis reads Robolectric's paused clock, set here to the real time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ShadowBiometricManager sensor = Shadow.extract(p.app.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        shadowOf(AppWidgetManager.getInstance(p.app)).setRequestPinAppWidgetSupported(true);
        // WorkManager as the system schedules it: by the phone's clock, once the network is there.
        WorkManagerTestInitHelper.initializeTestWorkManager(p.app, new Configuration.Builder()
                        .setExecutor(new SynchronousExecutor())
                        .setTaskExecutor(new SynchronousExecutor())
                        .setClock(SystemClock::uptimeMillis)
                        .build(),
                WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING);
        // The process starts the manifest's providers; androidx.startup's is left out, since the
        // helper above stands in for the WorkManager it would start. ML Kit keeps its context in a
        // static for as long as its classes stay loaded.
        if (!mlKitStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "id.fenvilor.familyplus.mlkitinitprovider");
            mlKitStarted = true;
        }
        // Cleared before the launch so that scripts left by an earlier Phone in the same process
        // are not reported as this one's.
        Screen.scripts.clear();
        p.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // call posts its messages through this handler in place of the page's JavaScript.
        p.bridge = (MessageHandler) shadowOf(p.activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        // Drains the startup work on the loopers before the first command runs.
        p.settle();
        return p;
    }

    public MainActivity activity() {
        return activity;
    }

    /** One command; returns what the phone shows for it. */
    public String exec(String line) throws Exception {
        // Splits at the first space: w[0] is the verb and arg the trimmed rest. For example, "tap
        // 3 Done" gives w[0] = "tap" and arg = "3 Done".
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        StringBuilder out = new StringBuilder();
        // A plugin call is written as FamilyPlus.method followed by JSON options; a missing
        // argument becomes an empty options object.
        if (w[0].startsWith("FamilyPlus.")) {
            call(w[0].substring("FamilyPlus.".length()), arg.isEmpty() ? "{}" : arg);
        } else if (line.startsWith("wait ")) {
            waitMinutes(Long.parseLong(arg));
        } else if (line.equals("notifications")) {
            notifications(out);
        } else if (w[0].equals("tap")) {
            out.append(tap(arg));
        } else if (line.equals("widget add")) {
            // Creates an instance with the widget layout through the shadow and prints its id for
            // later commands.
            int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodayWidget.class, R.layout.widget_today);
            out.append("widget ").append(id).append(" added\n");
        } else if (line.equals("widget")) {
            widgets(out);
        } else if (w[0].equals("push")) {
            push(new JSONObject(arg));
        } else if (line.equals("allow notifications") || line.equals("deny notifications")) {
            answerPermission(line.startsWith("allow"));
        } else if (line.equals("allow exact-alarms")) {
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
        } else if (line.equals("enroll")) {
            ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
            sensor.setCanAuthenticate(true);
        } else if (line.equals("finger ok")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if (line.equals("finger cancel")) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Dibatalkan oleh pengguna");
        } else {
            // Returns before settle and results, so an unknown line runs nothing and reports
            // nothing.
            return "unknown command";
        }
        // Every command drains its work before reporting, so the results of asynchronous plugin
        // calls appear under the command that caused them.
        settle();
        results(out);
        return out.toString().trim();
    }

    // -------- The web layer ------------------------------------------------------------------

    /** Posts a call to the androidBridge as Capacitor's JS does. */
    private void call(String method, String options) throws Exception {
        // For example, the third call posts callbackId "3", pluginId FamilyPlus, the method name
        // and the parsed options.
        JSONObject msg = new JSONObject()
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", "FamilyPlus")
                .put("methodName", method)
                .put("options", new JSONObject(options));
        bridge.postMessage(msg.toString());
    }

    /** What reached window.Capacitor.fromNative, and activities the app started. */
    private void results(StringBuilder out) throws Exception {
        List<String> scripts;
        synchronized (Screen.scripts) {
            // Copying and clearing under one lock means each script is reported exactly once.
            scripts = new ArrayList<>(Screen.scripts);
            Screen.scripts.clear();
        }
        for (String s : scripts) {
            if (!s.startsWith(FROM_NATIVE)) continue;
            // Drops the prefix and the last character, the closing parenthesis, which leaves the
            // JSON result object.
            JSONObject r = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
            String head = r.optString("methodName") + " ";
            // A resolve with empty or missing data prints only "resolved"; a rejection prints the
            // error's message.
            if (r.optBoolean("success")) {
                JSONObject data = r.optJSONObject("data");
                out.append(head).append("resolved")
                        .append(data == null || data.length() == 0 ? "" : " " + data).append('\n');
            } else {
                out.append(head).append("rejected: ")
                        .append(r.getJSONObject("error").optString("message")).append('\n');
            }
        }
        // Drains every activity started since the last command. A permission request is kept for
        // answerPermission; any other prints its action and data URI.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                permissionDialog = i;
                out.append("permission dialog: ").append(String.join(", ",
                        i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))).append('\n');
            } else {
                out.append("started ").append(i.getAction()).append(' ').append(i.getData()).append('\n');
            }
        }
    }

    // -------- The clock, AlarmManager and the job scheduler ------------------------------------

    private void waitMinutes(long minutes) throws Exception {
        // The end time is on the uptime clock: "wait 30" from uptime 1,000 ends at 1,801,000.
        long end = SystemClock.uptimeMillis() + minutes * 60_000L;
        // The network is there: every waiting work may run once it is due.
        for (WorkInfo info : WorkManager.getInstance(app)
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            // Only work already enqueued has its constraints released here, so work enqueued
            // during this wait, including a replacement, stays blocked until the next wait.
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Steps from alarm to alarm: idles the main looper up to the next alarm or the end, fires
        // the alarm, settles, and repeats, so alarms set by a fired alarm inside the window also
        // fire.
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            long at = next == null ? end : Math.min(next.triggerAtTime, end);
            long now = SystemClock.uptimeMillis();
            if (at > now) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at - now));
            // An alarm due exactly at the end still fires; a later one stays scheduled for a later
            // wait.
            if (next == null || next.triggerAtTime > end) break;
            alarms.fireAlarm(next);
            settle();
        }
    }

    /** Runs what is due on every looper and waits for the app's ack threads. */
    void settle() throws InterruptedException {
        // Up to 100 rounds, since idling one looper can post work to another or start an ack
        // thread. It stops at the first round with nothing to do and returns quietly once the cap
        // is reached.
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(l).isIdle()) {
                    shadowOf(l).idle();
                    busy = true;
                }
            }
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("familyplus-ack")) {
                    // join blocks until that thread ends, and whatever the thread posted to a
                    // looper is handled in the next round.
                    t.join();
                    busy = true;
                }
            }
            if (!busy) return;
        }
    }

    // -------- The notification shade ---------------------------------------------------------

    private void notifications(StringBuilder out) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // One line per active notification: its id, title and text, then the action titles in
        // brackets.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            out.append(sbn.getId()).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            List<String> actions = new ArrayList<>();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.add(a.title.toString());
            out.append(actions.isEmpty() ? "" : " " + actions).append('\n');
        }
        // exec passes a fresh builder, so an empty one means no notification was printed.
        if (out.length() == 0) out.append("no notifications\n");
    }

    private String tap(String arg) throws Exception {
        // arg is the notification id followed by the action title, e.g. "2 Done"; only a
        // notification that has actions can match.
        String[] w = arg.split(" ", 2);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() != Integer.parseInt(w[0]) || sbn.getNotification().actions == null) continue;
            for (Notification.Action a : sbn.getNotification().actions) {
                if (a.title.toString().equals(w[1])) {
                    // Sends the action's PendingIntent; whatever it starts runs in the settle that
                    // exec does next.
                    a.actionIntent.send();
                    return "";
                }
            }
        }
        return "no such notification action";
    }

    // -------- The launcher -------------------------------------------------------------------

    private void widgets(StringBuilder out) {
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        // Lists only TodayWidget instances, reading the views the shadow holds for each id.
        for (int id : m.getAppWidgetIds(new ComponentName(app, TodayWidget.class))) {
            out.append("widget ").append(id).append(":\n");
            texts(shadowOf(m).getViewFor(id), out);
        }
        if (out.length() == 0) out.append("no widgets\n");
    }

    /** The visible texts, a line for each visible row or view. */
    private static void texts(View v, StringBuilder out) {
        // A hidden view is skipped with its whole subtree, so rows or a message that TodayWidget
        // set to GONE do not print.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) out.append("  ").append(t).append('\n');
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A group with an id other than the root counts as one row: its visible direct
            // TextViews are joined with " | " on one line, such as title | time. Unnamed groups
            // and the root are walked into instead.
            if (v.getId() != View.NO_ID && v.getId() != R.id.widget_root) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < g.getChildCount(); i++) {
                    View c = g.getChildAt(i);
                    if (c.getVisibility() == View.VISIBLE && c instanceof TextView) {
                        row.add(((TextView) c).getText().toString());
                    }
                }
                out.append("  ").append(String.join(" | ", row)).append('\n');
                return;
            }
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    // -------- OneSignal ----------------------------------------------------------------------

    /**
     * A push as the OneSignal SDK handles it: its notification and received event, the extension
     * named by the manifest's meta-data, then the display with the extender the extension set.
     */
    private void push(JSONObject push) throws Exception {
        // custom is a string holding a random id under i and any additionalData under a, next to
        // title and alert in the payload.
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString());
        if (push.has("additionalData")) custom.put("a", push.getJSONObject("additionalData"));
        JSONObject payload = new JSONObject()
                .put("title", push.optString("title"))
                .put("alert", push.optString("body"))
                .put("custom", custom.toString());
        com.onesignal.notifications.internal.Notification n =
                new com.onesignal.notifications.internal.Notification(payload, new Time());
        // The push JSON must carry androidNotificationId, or getInt throws; that id is what
        // notifications and tap show.
        n.setAndroidNotificationId(push.getInt("androidNotificationId"));
        NotificationReceivedEvent event = new NotificationReceivedEvent(app, n);

        // The class named in this meta-data is built with its no-argument constructor. Without the
        // entry there is no extension, and the push is shown unchanged.
        String extension = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.onesignal.NotificationServiceExtension");
        if (extension != null) {
            ((INotificationServiceExtension) Class.forName(extension).getDeclaredConstructor()
                    .newInstance()).onNotificationReceived(event);
        }
        // When the extension prevented the default, nothing is shown.
        if (event.isPreventDefault()) return;

        String channel = "fcm_fallback_notification_channel";
        // Creating a channel whose id already exists adds no second channel, so repeated pushes
        // share one.
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channel, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder b = new NotificationCompat.Builder(app, channel)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(n.getTitle())
                .setContentText(n.getBody())
                .setAutoCancel(true);
        // The builder is passed through the extender before it is posted under the push's Android
        // id.
        if (n.getNotificationExtender() != null) b = n.getNotificationExtender().extend(b);
        NotificationManagerCompat.from(app).notify(n.getAndroidNotificationId(), b.build());
    }

    // -------- System dialogs -----------------------------------------------------------------

    /** The user's answer to the permission dialog, returned to the activity as Android does. */
    private void answerPermission(boolean allow) {
        // Only answers a dialog that results recorded; with none pending, the command does
        // nothing.
        if (permissionDialog == null) return;
        String[] names = permissionDialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        // Keeps the notification manager's enabled state in line with the answer, so code that
        // checks it agrees with the permission.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(allow);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivered as the activity result for the original request intent. The pending dialog is
        // cleared afterwards, so a second answer does nothing.
        shadowOf(activity).receiveResult(permissionDialog, Activity.RESULT_OK, answer);
        permissionDialog = null;
    }
}
