/*
 * Keeps all device-side state in one private SharedPreferences file, with config keys,
 * "secret."-prefixed bridge secrets, a JSON object of alarms keyed by occurrence id, and a JSON
 * array used as the ACK log. Alarm and log changes are synchronized read-modify-write cycles on
 * whole JSON strings, so concurrent callers do not lose each other's entries. Corrupt JSON reads
 * as empty, so the next write replaces it. Writes use apply, which returns before the data reaches
 * disk.
 */
package id.fenvilor.familyplus.notif;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device-local state: API session and pending schedule in SharedPreferences,
 * the session token encrypted by Secure, and a capped ACK status log.
 */
final class Store {

    private static final String PREFS = "familyplus.notif";
    private static final String KEY_BASE_URL = "baseUrl";
    /**
     * The stored value is Secure's base64 output, never the raw token.
     */
    private static final String KEY_TOKEN = "token.enc";
    private static final String KEY_ALARMS = "alarms";
    private static final String KEY_LOG = "log";

    /**
     * Maximum number of entries kept in the ACK log, newest first.
     */
    private static final int LOG_LIMIT = 30;

    private Store() {
    }

    private static SharedPreferences prefs(Context c) {
        // The application context is used so no caller-supplied activity is tied to the
        // preferences lookup.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // -------- Config --------------------------------------------------------

    static void saveConfig(Context c, String baseUrl, String token) {
        prefs(c).edit()
                .putString(KEY_BASE_URL, baseUrl)
                .putString(KEY_TOKEN, Secure.encrypt(token))
                .apply();
    }

    static synchronized void clearSession(Context c) {
        // Collects removals for every key except the base URL into one edit; the secret, alarm,
        // log and token keys all go.
        SharedPreferences.Editor edit = prefs(c).edit();
        for (String k : prefs(c).getAll().keySet()) {
            if (!KEY_BASE_URL.equals(k)) edit.remove(k);
        }
        edit.apply();
    }

    /**
     * Empty when no session has been configured.
     */
    static String baseUrl(Context c) {
        return prefs(c).getString(KEY_BASE_URL, "");
    }

    static String token(Context c) {
        // Empty when no token is stored or it cannot be decrypted.
        return Secure.decrypt(prefs(c).getString(KEY_TOKEN, ""));
    }

    // -------- Secure bridge storage ------------------------------------------

    private static final String SECRET_PREFIX = "secret.";

    static void putSecret(Context c, String key, String value) {
        // The prefix keeps bridge keys apart from config keys, so a secret named "alarms" cannot
        // overwrite the schedule.
        prefs(c).edit().putString(SECRET_PREFIX + key, Secure.encrypt(value)).apply();
    }

    static String getSecret(Context c, String key) {
        return Secure.decrypt(prefs(c).getString(SECRET_PREFIX + key, ""));
    }

    static void removeSecret(Context c, String key) {
        prefs(c).edit().remove(SECRET_PREFIX + key).apply();
    }

    // -------- Alarms --------------------------------------------------------

    static synchronized void putAlarm(Context c, Alarm a) {
        // The whole alarm object is rewritten. An existing entry with the same occurrence id is
        // replaced, so each occurrence appears at most once.
        JSONObject all = readObject(c, KEY_ALARMS);
        try {
            all.put(a.occurrenceId, a.toJson());
        } catch (JSONException shouldNotHappen) {
            return;
        }
        prefs(c).edit().putString(KEY_ALARMS, all.toString()).apply();
    }

    static synchronized void removeAlarm(Context c, String occurrenceId) {
        JSONObject all = readObject(c, KEY_ALARMS);
        // Removing an id that is not present leaves the object unchanged, but it is still written
        // back.
        all.remove(occurrenceId);
        prefs(c).edit().putString(KEY_ALARMS, all.toString()).apply();
    }

    static synchronized Alarm alarm(Context c, String occurrenceId) {
        // Returns null when the id is absent, the entry is not an object, or it cannot be parsed.
        JSONObject o = readObject(c, KEY_ALARMS).optJSONObject(occurrenceId);
        if (o == null) return null;
        try {
            return Alarm.fromJson(o.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    static synchronized List<Alarm> alarms(Context c) {
        // Order follows the JSON object's key order, not the due time; entries that fail to parse
        // are skipped.
        JSONObject all = readObject(c, KEY_ALARMS);
        List<Alarm> out = new ArrayList<>();
        Iterator<String> keys = all.keys();
        while (keys.hasNext()) {
            JSONObject o = all.optJSONObject(keys.next());
            if (o == null) continue;
            try {
                out.add(Alarm.fromJson(o.toString()));
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

    // -------- ACK log -------------------------------------------------------

    /** Record an ACK that is about to be sent or is waiting in the queue. */
    static synchronized void logQueued(Context c, AckRequest ack) {
        upsertLog(c, ack, "queued", null);
    }

    /** Record the outcome of an ACK. */
    static synchronized void logStatus(Context c, AckRequest ack, String status, String detail) {
        upsertLog(c, ack, status, detail);
    }

    /** Newest first. */
    static synchronized JSONArray log(Context c) {
        return readArray(c, KEY_LOG);
    }

    private static void upsertLog(Context c, AckRequest ack, String status, String detail) {
        // A new entry goes first, followed by older entries with other keys until the cap is
        // reached. An entry with the same idempotency key is replaced and moves to the front; with
        // 30 entries and a new key, the oldest entry is dropped.
        JSONArray old = readArray(c, KEY_LOG);
        // Queue-time state must not erase a prior sent or duplicate ACK.
        if ("queued".equals(status)) {
            for (int i = 0; i < old.length(); i++) {
                JSONObject existing = old.optJSONObject(i);
                if (existing != null && ack.idempotencyKey.equals(existing.optString("idempotencyKey"))) {
                    String current = existing.optString("status");
                    if ("sent".equals(current) || "duplicate".equals(current)) return;
                }
            }
        }
        JSONArray next = new JSONArray();
        try {
            next.put(new JSONObject()
                    .put("idempotencyKey", ack.idempotencyKey)
                    .put("occurrenceId", ack.occurrenceId)
                    .put("action", ack.action)
                    .put("deviceTime", ack.deviceTime)
                    .put("status", status)
                    .put("detail", detail == null ? JSONObject.NULL : detail));
        } catch (JSONException shouldNotHappen) {
            return;
        }
        // The loop stops once 30 entries are in place, so the log never grows past LOG_LIMIT.
        for (int i = 0; i < old.length() && next.length() < LOG_LIMIT; i++) {
            JSONObject o = old.optJSONObject(i);
            if (o != null && !ack.idempotencyKey.equals(o.optString("idempotencyKey"))) next.put(o);
        }
        prefs(c).edit().putString(KEY_LOG, next.toString()).apply();
    }

    // -------- JSON helpers --------------------------------------------------

    private static JSONObject readObject(Context c, String key) {
        try {
            // A missing key reads as an empty object; unparsable stored text also falls back to
            // one.
            return new JSONObject(prefs(c).getString(key, "{}"));
        } catch (JSONException corrupt) {
            return new JSONObject();
        }
    }

    private static JSONArray readArray(Context c, String key) {
        try {
            // A missing key reads as an empty array; unparsable stored text also falls back to
            // one.
            return new JSONArray(prefs(c).getString(key, "[]"));
        } catch (JSONException corrupt) {
            return new JSONArray();
        }
    }
}
