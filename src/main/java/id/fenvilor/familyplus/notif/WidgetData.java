/*
 * Keeps the widget's state in its own SharedPreferences file: a locked flag, a signed-out flag and
 * today's items, stored as the backend's raw JSON array string. WidgetWorker writes the array
 * through save, Widgets patches one entry through markDone, and TodayWidget reads it back through
 * items, signedOut and locked. The methods that read or rewrite the array are synchronized on the
 * class, so a markDone read-modify-write cannot interleave with a save. Writes use apply, so later
 * reads in the process see them at once while the disk write happens later.
 */
package id.fenvilor.familyplus.notif;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widget's own state, apart from Store's preferences: the locked flag, whether the backend
 * refused the session, and today's occurrences with their done state.
 */
final class WidgetData {

    private static final String PREFS = "familyplus.widget";
    private static final String KEY_LOCKED = "locked";
    private static final String KEY_SIGNED_OUT = "signedOut";
    private static final String KEY_ITEMS = "items";

    /** One of today's occurrences as the widget shows it. */
    static final class Item {
        final String id;
        final String title;
        /**
         * Epoch milliseconds from the JSON field "at"; it is 0 when that field is missing.
         */
        final long at;
        final boolean done;

        Item(String id, String title, long at, boolean done) {
            this.id = id;
            this.title = title;
            this.at = at;
            this.done = done;
        }
    }

    private WidgetData() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void setLocked(Context c, boolean locked) {
        prefs(c).edit().putBoolean(KEY_LOCKED, locked).apply();
    }

    static boolean locked(Context c) {
        return prefs(c).getBoolean(KEY_LOCKED, false);
    }

    /** The backend answered 401: the widget shows the signed-out message until the next save. */
    static void setSignedOut(Context c) {
        // Drops the stored items in the same edit, so items() returns empty until a save stores a
        // new list.
        prefs(c).edit().putBoolean(KEY_SIGNED_OUT, true).remove(KEY_ITEMS).apply();
    }

    static boolean signedOut(Context c) {
        return prefs(c).getBoolean(KEY_SIGNED_OUT, false);
    }

    /** Stores today's occurrences as the backend sent them: {id, title, at, done}. */
    static synchronized void save(Context c, JSONArray items) {
        // Removing signedOut here is the only way the signed-out message ends, so only a
        // successful fetch undoes setSignedOut.
        prefs(c).edit().putString(KEY_ITEMS, items.toString()).remove(KEY_SIGNED_OUT).apply();
    }

    /** Marks one stored occurrence done; an occurrence that is not stored is left alone. */
    static synchronized void markDone(Context c, String occurrenceId) {
        JSONArray items = read(c);
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Entries that are not objects are skipped, and the first entry with a matching id is
            // the only one changed.
            if (o == null || !occurrenceId.equals(o.optString("id"))) continue;
            try {
                // put with a literal key and a boolean value does not throw, so the catch only
                // keeps the stored array unchanged.
                o.put("done", true);
            } catch (JSONException shouldNotHappen) {
                return;
            }
            // The whole array is written back, with the other entries exactly as read.
            prefs(c).edit().putString(KEY_ITEMS, items.toString()).apply();
            return;
        }
    }

    /** In time order. Entries without an id are skipped. */
    static synchronized List<Item> items(Context c) {
        JSONArray items = read(c);
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Entries with a missing or empty id are dropped. In the rest, title defaults to
            // empty, at to 0 and done to false.
            if (o == null || o.optString("id").isEmpty()) continue;
            out.add(new Item(o.optString("id"), o.optString("title"), o.optLong("at"),
                    o.optBoolean("done")));
        }
        // List.sort is stable, so two occurrences at the same time keep the backend's order, and
        // an entry without "at" (0) sorts first.
        out.sort((a, b) -> Long.compare(a.at, b.at));
        return out;
    }

    static void clear(Context c) {
        // Removes all three keys at once: afterwards the widget is neither locked nor signed out
        // and has no items.
        prefs(c).edit().clear().apply();
    }

    private static JSONArray read(Context c) {
        try {
            // A missing key reads as an empty array. An unparsable string also yields an empty
            // array rather than an error, so the widget shows its empty-day message.
            return new JSONArray(prefs(c).getString(KEY_ITEMS, "[]"));
        } catch (JSONException corrupt) {
            return new JSONArray();
        }
    }
}
