/*
 * Applies a done mark made on this device to the widget at once. The stored entry is marked before
 * renderAll runs, because renderAll draws from the stored items.
 */
package id.fenvilor.familyplus.notif;

import android.content.Context;

/** Keeps the widget in step with what is marked done on this device. */
final class Widgets {

    private Widgets() {
    }

    /**
     * The occurrence was marked done in the app or on a notification. The widget shows it at once,
     * without waiting for the next fetch.
     */
    static void doneElsewhere(Context c, String occurrenceId) {
        WidgetData.markDone(c, occurrenceId);
        TodayWidget.renderAll(c);
    }
}
