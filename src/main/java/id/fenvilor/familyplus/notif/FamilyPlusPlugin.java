/*
 * Capacitor bridge that the web layer calls for all native Family+ features, with each method
 * settling its PluginCall exactly once. Session setup, encrypted secrets, alarms and the ACK log
 * all go through Store, so every method works on the same SharedPreferences state. Schedule
 * changes go through Notifier, which persists each alarm before arming it; for that reason
 * clearSession reads the stored alarms before it wipes them. Permission, exact-alarm, biometric,
 * alarm-count and widget-count facts are collected by status(), which getStatus and both paths of
 * the notification permission request resolve with. QR scanning and biometric prompts run on the
 * host activity and report cancellation as a normal result rather than a rejection.
 */
package id.fenvilor.familyplus.notif;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the plugin under the JavaScript name FamilyPlus and binds the alias to
 * POST_NOTIFICATIONS, so getPermissionState and requestPermissionForAlias can refer to the alias
 * instead of the raw permission string.
 */
@CapacitorPlugin(
        name = "FamilyPlus",
        permissions = @Permission(
                alias = FamilyPlusPlugin.NOTIFICATIONS,
                strings = {Manifest.permission.POST_NOTIFICATIONS}
        )
)
public class FamilyPlusPlugin extends Plugin {

    // Must equal the alias declared in the annotation above; it is a compile-time constant so the
    // annotation can reference it.
    static final String NOTIFICATIONS = "notifications";

    // Weak biometric + device credential: fingerprint, face, or phone PIN.
    private static final int AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    // Snooze delays the reminder by 15 minutes.
    private static final long SNOOZE_MS = 15 * 60 * 1000L;

    // Runs once when the bridge loads the plugin, so the channel exists before any reminder is
    // posted; on Android 8+ a notification posted to a missing channel is not shown.
    @Override
    public void load() {
        Notifier.ensureChannel(getContext());
    }

    // --- Session and widget ------------------------------------------------

    @PluginMethod
    public void configure(PluginCall call) {
        // Both values are required and empty strings count as missing; a bad call is rejected
        // before anything is written.
        String baseUrl = call.getString("baseUrl");
        String token = call.getString("token");
        if (baseUrl == null || baseUrl.isEmpty() || token == null || token.isEmpty()) {
            call.reject("baseUrl dan token wajib diisi");
            return;
        }
        // Trailing slashes are stripped so later paths can be appended with a single slash, for
        // example "host/api//" is saved as "host/api". Store encrypts the token through Secure
        // before saving it.
        Store.saveConfig(getContext(), baseUrl.replaceAll("/+$", ""), token);
        call.resolve();
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        // Each alarm is cancelled in AlarmManager and its visible notification removed before the
        // wipe, because after Store.clearSession the notification ids can no longer be looked up.
        // Notifier.cancel also edits the store, but the loop walks a list that Store.alarms built
        // beforehand.
        for (Alarm alarm : Store.alarms(getContext())) {
            Notifier.cancel(getContext(), alarm.occurrenceId);
            NotificationManagerCompat.from(getContext()).cancel(alarm.notificationId);
        }
        // Removes every preference except the base URL, so the token, alarms, ACK log and bridge
        // secrets all go.
        Store.clearSession(getContext());
        WidgetData.clear(getContext());
        TodayWidget.renderAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void refreshWidget(PluginCall call) {
        // A missing "locked" flag is treated as unlocked.
        WidgetData.setLocked(getContext(), call.getBoolean("locked", false));
        TodayWidget.renderAll(getContext());
        // Background refresh work is queued only while at least one widget is placed, with no
        // delay.
        if (TodayWidget.hasWidgets(getContext())) WidgetWorker.enqueue(getContext(), 0L);
        call.resolve();
    }

    @PluginMethod
    public void pinWidget(PluginCall call) {
        JSObject r = new JSObject();
        AppWidgetManager m = AppWidgetManager.getInstance(getContext());
        // Pinning needs Android 8+ and a launcher that supports it. "requested" only reports that
        // the request was made, not that the user placed the widget.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && m.isRequestPinAppWidgetSupported();
        if (supported) {
            m.requestPinAppWidget(
                    new ComponentName(getContext(), TodayWidget.class), null, null);
        }
        r.put("requested", supported);
        call.resolve(r);
    }

    // --- Keystore-backed secrets -------------------------------------------

    @PluginMethod
    public void secureGet(PluginCall call) {
        JSObject r = new JSObject();
        // A missing key defaults to the empty name. The value resolves as an empty string when
        // nothing is stored or decryption fails, so callers cannot tell these cases apart.
        r.put("value", Store.getSecret(getContext(), call.getString("key", "")));
        call.resolve(r);
    }

    @PluginMethod
    public void secureSet(PluginCall call) {
        // An empty value is stored as an empty string without encryption, so a later secureGet
        // returns the same thing as for a key that was never set.
        Store.putSecret(getContext(), call.getString("key", ""), call.getString("value", ""));
        call.resolve();
    }

    @PluginMethod
    public void secureRemove(PluginCall call) {
        // Removing a key that is not stored is a no-op and still resolves.
        Store.removeSecret(getContext(), call.getString("key", ""));
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    // --- Permissions and Android settings ---------------------------------

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Runtime notification permission exists only on Android 13+. Older devices, and devices
        // where it is already granted, resolve immediately with the current status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState(NOTIFICATIONS) != PermissionState.GRANTED) {
            // The callback is found by name, so this string must match the method below.
            requestPermissionForAlias(NOTIFICATIONS, call, "notificationPermissionCallback");
            return;
        }
        call.resolve(status());
    }

    // Resolves with the full status whatever the user chose; the caller reads "notifications" to
    // see the outcome.
    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        // Before Android 12 exact alarms need no grant, so nothing opens. The call resolves right
        // away without the user's choice, so callers must re-check getStatus afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(i);
        }
        call.resolve();
    }

    // --- Schedule ----------------------------------------------------------

    @PluginMethod
    public void syncSchedule(PluginCall call) {
        // A missing "items" array becomes an empty list, and Notifier.sync then cancels every
        // stored alarm.
        JSArray items = call.getArray("items", new JSArray());
        List<Alarm> wanted = new ArrayList<>();
        // Any item missing id, title or at, or with a wrong type, rejects the whole call before
        // any alarm is touched; body is optional.
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                wanted.add(Alarm.local(
                        o.getString("id"),
                        o.getString("title"),
                        o.optString("body", ""),
                        o.getLong("at")
                ));
            }
        } catch (JSONException e) {
            call.reject("items tidak valid: " + e.getMessage());
            return;
        }
        JSObject r = new JSObject();
        // "scheduled" counts only alarms armed in this pass. Items already due, unchanged or
        // currently snoozed are skipped, while "total" counts every item; for example 5 items with
        // 2 due and 1 unchanged give scheduled 2 and total 5.
        r.put("scheduled", Notifier.sync(getContext(), wanted));
        r.put("total", wanted.size());
        r.put("exact", Notifier.canExact(getContext()));
        call.resolve(r);
    }

    // --- In-app actions ----------------------------------------------------

    @PluginMethod
    public void ack(PluginCall call) {
        String occurrenceId = call.getString("occurrenceId", "");
        String action = call.getString("action", "");
        // Only the two literal actions are accepted; any other value, or an empty occurrence id,
        // rejects.
        if (occurrenceId.isEmpty() || !("done".equals(action) || "snooze".equals(action))) {
            call.reject("occurrenceId dan action (done|snooze) wajib diisi");
            return;
        }
        // Read before Notifier.cancel removes the stored entry, so the notification id is still
        // available on the done path; it is null when nothing is stored for this occurrence.
        Alarm alarm = Store.alarm(getContext(), occurrenceId);
        if ("done".equals(action)) {
            Notifier.cancel(getContext(), occurrenceId);
            if (alarm != null) {
                NotificationManagerCompat.from(getContext()).cancel(alarm.notificationId);
            }
            Acks.submit(getContext(), AckRequest.done(occurrenceId), null);
            // The done ACK is handed to Acks.submit with a null third argument, then
            // Widgets.doneElsewhere is told about the occurrence.
            Widgets.doneElsewhere(getContext(), occurrenceId);
        } else {
            // With no stored alarm, the snooze rebuilds one from the call's title and body; at 0
            // is replaced two lines below.
            if (alarm == null) {
                alarm = Alarm.local(occurrenceId, call.getString("title", "Tugas"),
                        call.getString("body", ""), 0L);
            }
            // For example, a first snooze moves snoozeCount from 0 to 1 and sets at to now plus
            // 900000 ms. Because the count is above zero, later syncSchedule calls leave this
            // alarm alone instead of restoring the original time.
            alarm.snoozeCount += 1;
            alarm.at = System.currentTimeMillis() + SNOOZE_MS;
            Notifier.schedule(getContext(), alarm);
            Acks.submit(getContext(), AckRequest.snooze(occurrenceId, alarm.snoozeCount), null);
        }
        call.resolve();
    }

    @PluginMethod
    public void getLog(PluginCall call) {
        JSObject result = new JSObject();
        try {
            // The round trip through a string converts the stored org.json array into a Capacitor
            // JSArray; if parsing fails, an empty list is returned instead of a rejection.
            result.put("entries", new JSArray(Store.log(getContext()).toString()));
        } catch (JSONException ignored) {
            result.put("entries", new JSArray());
        }
        call.resolve(result);
    }

    // --- Native QR scanner -------------------------------------------------

    @PluginMethod
    public void scanQr(PluginCall call) {
        // Limits recognition to QR codes, so other barcode formats are not returned.
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        // Each of the three listeners settles the call: success resolves the raw value,
        // cancellation resolves a null value, and failure rejects with the scanner's message.
        GmsBarcodeScanning.getClient(getActivity(), options)
                .startScan()
                .addOnSuccessListener(barcode -> {
                    JSObject r = new JSObject();
                    r.put("value", barcode.getRawValue());
                    call.resolve(r);
                })
                // User cancellation is a normal terminal state, not an error.
                .addOnCanceledListener(() -> {
                    JSObject r = new JSObject();
                    r.put("value", JSObject.NULL);
                    call.resolve(r);
                })
                .addOnFailureListener(e -> call.reject("Pemindai QR belum tersedia: " + e.getMessage()));
    }

    // --- Biometric authentication ------------------------------------------

    @PluginMethod
    public void authenticate(PluginCall call) {
        // When no weak biometric or device credential is usable, the call resolves with ok false
        // and unavailable true rather than rejecting, so the web side can fall back.
        if (BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            JSObject r = new JSObject();
            r.put("ok", false);
            r.put("unavailable", true);
            call.resolve(r);
            return;
        }
        // BiometricPrompt must be created and shown on the UI thread.
        getActivity().runOnUiThread(() -> {
            // onAuthenticationFailed is not overridden, so an unrecognised finger or face keeps
            // the prompt open. The call settles only on success or on an error, and user
            // cancellation arrives as an error.
            BiometricPrompt prompt = new BiometricPrompt(
                    getActivity(),
                    ContextCompat.getMainExecutor(getContext()),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result) {
                            JSObject r = new JSObject();
                            r.put("ok", true);
                            call.resolve(r);
                        }

                        @Override
                        public void onAuthenticationError(int code, CharSequence message) {
                            JSObject r = new JSObject();
                            r.put("ok", false);
                            r.put("error", message.toString());
                            call.resolve(r);
                        }
                    });
            // The caller may pass "reason" to replace the default subtitle; the allowed
            // authenticators match the availability check above.
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Buka Family+")
                    .setSubtitle(call.getString("reason", "Pakai sidik jari, wajah, atau PIN HP"))
                    .setAllowedAuthenticators(AUTHENTICATORS)
                    .build());
        });
    }

    // On Android 13+ "notifications" is the string form of the Capacitor PermissionState. On older
    // versions it is "granted" or "denied" depending on whether the app's notifications are
    // enabled.
    private JSObject status() {
        JSObject result = new JSObject();
        String notifications;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifications = getPermissionState(NOTIFICATIONS).toString();
        } else {
            notifications = NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                    ? "granted" : "denied";
        }
        result.put("notifications", notifications);
        result.put("exactAlarm", Notifier.canExact(getContext()));
        result.put("biometric", BiometricManager.from(getContext()).canAuthenticate(
                AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS);
        // Counts every stored alarm, snoozed ones included, which differs from the "scheduled"
        // value returned by syncSchedule.
        result.put("scheduled", Store.alarms(getContext()).size());
        result.put("widgets", TodayWidget.count(getContext()));
        return result;
    }
}
