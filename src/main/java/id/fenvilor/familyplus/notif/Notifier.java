package id.fenvilor.familyplus.notif;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Notifier {

    /**
     * PushExtension matches a push's "kind" field against this value. Renaming it stops remote
     * pushes from getting the actions.
     */
    static final String CHANNEL_ID = "tugas";

    // Request codes that keep the two action PendingIntents apart.
    private static final int SLOT_DONE = 1;
    private static final int SLOT_SNOOZE = 2;

    // How long the recorded confirmation stays visible.
    private static final long RECORDED_TIMEOUT_MS = 4000;

    private Notifier() {
    }

    // -------- Channel -------------------------------------------------------

    static void ensureChannel(Context ctx) {
        // Channels exist only on Android 8+. The method is safe to call repeatedly, because it
        // runs before every post.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Tugas dan pengingat",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Jadwal tugas rutin dan obat");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    // -------- Scheduling ----------------------------------------------------

    static boolean canExact(Context ctx) {
        // Before Android 12, exact alarms need no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * (Re)schedule one occurrence. Persists the alarm first. Returns true when
     * the alarm is exact.
     */
    static boolean schedule(Context ctx, Alarm a) {
        // The alarm is stored before it is scheduled, so cancel and sync can find it even when
        // only the inexact fallback runs.
        Store.putAlarm(ctx, a);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = firePending(ctx, a);

        if (canExact(ctx)) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.at, pi);
                return true;
            } catch (SecurityException revoked) {
                // Permission may have been revoked between check and use.
            }
        }
        // Inexact fallback keeps the reminder alive on SCHEDULE_EXACT_ALARM-
        // denied Android 12+ devices, accepting a small delivery delay.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.at, pi);
        return false;
    }

    /** Cancel one occurrence and drop it from storage. */
    static void cancel(Context ctx, String occurrenceId) {
        // The alarm is read before it is removed, so the rebuilt intent carries the same data Uri
        // as the scheduled one. A placeholder with the same occurrenceId is used when nothing is
        // stored.
        Alarm a = Store.alarm(ctx, occurrenceId);
        Store.removeAlarm(ctx, occurrenceId);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Rebuild an equivalent PendingIntent to cancel its token.
        PendingIntent pi = firePending(ctx, a != null ? a : Alarm.local(occurrenceId, "", "", 0L));
        // PendingIntent matching ignores extras, so stale alarm JSON does not prevent the cancel.
        // Action, component, data and request code must match.
        am.cancel(pi);
    }

    /**
     * Reconcile the synced schedule with the device. Occurrences missing from
     * the new set are cancelled, while those already due are skipped.
     * Returns the number scheduled.
     */
    static int sync(Context ctx, List<Alarm> wanted) {
        Map<String, Alarm> next = new HashMap<>();
        for (Alarm a : wanted) next.put(a.occurrenceId, a);

        // Occurrences dropped from the new set are cancelled before anything new is scheduled.
        for (Alarm old : Store.alarms(ctx)) {
            if (!next.containsKey(old.occurrenceId)) cancel(ctx, old.occurrenceId);
        }

        long now = System.currentTimeMillis();
        int scheduled = 0;
        for (Alarm a : wanted) {
            // Past items are skipped, not cancelled. An old stored copy stays in Store.
            if (a.at <= now) continue;
            Alarm current = Store.alarm(ctx, a.occurrenceId);
            // Preserve an active snooze, or reschedule only changed schedules.
            if (current != null && (current.snoozeCount > 0 || current.sameAs(a))) continue;
            schedule(ctx, a);
            scheduled++;
        }
        return scheduled;
    }

    // -------- Notifications -------------------------------------------------

    /** Show the due notification with native Done and Snooze actions. */
    static void show(Context ctx, Alarm a) {
        // show can run from a receiver without the plugin ever loading, so the channel is ensured
        // here too.
        ensureChannel(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(a.title)
                .setContentText(a.body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(openApp(ctx, a.notificationId));

        addActions(ctx, b, a);
        post(ctx, a.notificationId, b);
    }

    /** Actions shared with the OneSignal remote-notification extension. */
    static void addActions(Context ctx, NotificationCompat.Builder b, Alarm a) {
        // Slots 1 and 2 plus the per-occurrence Uri stop Done and Snooze for one notification from
        // collapsing into a single PendingIntent.
        b.addAction(0, "Selesai", actionPending(ctx, a, ActionReceiver.ACTION_DONE, SLOT_DONE));
        b.addAction(0, "Tunda 15 menit",
                actionPending(ctx, a, ActionReceiver.ACTION_SNOOZE, SLOT_SNOOZE));
    }

    /** Brief silent confirmation that replaces the reminder notification. */
    static void showRecorded(Context ctx, Alarm a) {
        ensureChannel(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Tercatat: " + a.title)
                .setContentText("Keluarga melihatnya begitu HP online")
                .setSilent(true)
                .setAutoCancel(true)
                .setTimeoutAfter(RECORDED_TIMEOUT_MS);
        post(ctx, a.notificationId, b);
    }

    private static void post(Context ctx, int id, NotificationCompat.Builder b) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // When notifications are disabled, nothing is posted and no error is raised.
        if (!nm.areNotificationsEnabled()) return; // permission denied silently
        try {
            nm.notify(id, b.build());
        } catch (SecurityException raced) {
            // POST_NOTIFICATIONS was revoked between the check and notify.
        }
    }

    // -------- PendingIntent builders ---------------------------------------

    // A per-occurrence data Uri keeps alarm/action tokens distinct for PendingIntent.cancel.
    private static Uri alarmUri(Alarm a) {
        // Builds the Uri from the occurrenceId and notificationId path segments. Both must match
        // when cancelling.
        return Uri.parse("familyplus://alarm/" + a.occurrenceId + "/" + a.notificationId);
    }

    private static PendingIntent firePending(Context ctx, Alarm a) {
        Intent i = new Intent(ctx, AlarmReceiver.class)
                .setAction(AlarmReceiver.ACTION_FIRE)
                .setData(alarmUri(a))
                .putExtra(ActionReceiver.EXTRA_ALARM, a.toJson().toString());
        // Every fire intent uses request code 0, so only the Uri tells them apart.
        // FLAG_UPDATE_CURRENT swaps in the latest alarm JSON on reschedule, for example an
        // increased snoozeCount.
        return PendingIntent.getBroadcast(
                ctx, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent actionPending(Context ctx, Alarm a, String action, int slot) {
        Intent i = new Intent(ctx, ActionReceiver.class)
                .setAction(action)
                .setData(alarmUri(a))
                .putExtra(ActionReceiver.EXTRA_ALARM, a.toJson().toString());
        return PendingIntent.getBroadcast(
                ctx, slot, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent openApp(Context ctx, int notificationId) {
        Intent launch = ctx.getPackageManager()
                .getLaunchIntentForPackage(ctx.getPackageName());
        // With no launch intent, the notification gets no content intent, and tapping it opens
        // nothing.
        if (launch == null) return null;
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notificationId as the request code gives each notification its own open-app token.
        return PendingIntent.getActivity(
                ctx, notificationId, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
