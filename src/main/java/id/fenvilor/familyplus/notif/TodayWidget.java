/*
 * Renders the home-screen widget only from what WidgetData stores, never from the network
 * directly. onUpdate draws the stored data at once and asks WidgetWorker for a fresh list. The
 * worker and Widgets call renderAll after they change the stored data. views builds one
 * RemoteViews that every instance shares: a message replaces the rows when signed out, locked or
 * empty, and otherwise up to three rows in time order appear under a done count.
 */
package id.fenvilor.familyplus.notif;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import id.fenvilor.familyplus.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Home-screen widget: up to three of today's occurrences, with how many are done. */
public class TodayWidget extends AppWidgetProvider {

    /**
     * These four tables run in parallel: index i of ROWS, TITLES, TIMES and DONE belongs to the
     * same row. They must keep the same length, and that length caps the rows drawn at three.
     */
    private static final int[] ROWS = {R.id.row0, R.id.row1, R.id.row2};
    private static final int[] TITLES = {R.id.row0_title, R.id.row1_title, R.id.row2_title};
    private static final int[] TIMES = {R.id.row0_time, R.id.row1_time, R.id.row2_time};
    private static final int[] DONE = {R.id.row0_done, R.id.row1_done, R.id.row2_done};

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Draws what is stored at once, then fetches today's list.
        manager.updateAppWidget(appWidgetIds, views(context));
        // A zero delay still waits for the network constraint, and the enqueue replaces any
        // refresh already waiting.
        WidgetWorker.enqueue(context, 0L);
    }

    /** Draws every instance again from the stored data. */
    static void renderAll(Context c) {
        int[] ids = ids(c);
        if (ids.length > 0) AppWidgetManager.getInstance(c).updateAppWidget(ids, views(c));
    }

    static boolean hasWidgets(Context c) {
        return count(c) > 0;
    }

    static int count(Context c) {
        return ids(c).length;
    }

    private static int[] ids(Context c) {
        return AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, TodayWidget.class));
    }

    static RemoteViews views(Context c) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_today);
        v.setOnClickPendingIntent(R.id.widget_root, Notifier.openApp(c, 0));
        List<WidgetData.Item> items = WidgetData.items(c);

        // A message stands instead of the rows: signed out, locked (titles stay hidden), or an
        // empty day.
        String message = null;
        // Signed-out is checked first, so a refused session or an empty stored token shows the
        // sign-in message even when the widget is also locked.
        if (WidgetData.signedOut(c) || Store.token(c).isEmpty()) {
            message = "Masuk di aplikasi Family+ untuk melihat tugas";
        } else if (WidgetData.locked(c)) {
            message = "Terkunci. Buka aplikasi untuk melihat tugas";
        } else if (items.isEmpty()) {
            message = "Tidak ada tugas hari ini";
        }

        // The count covers every stored item, not only the three drawn rows: five items with two
        // done give "2 dari 5 selesai" while only three rows show.
        int done = 0;
        for (WidgetData.Item item : items) if (item.done) done++;
        v.setTextViewText(R.id.widget_subtitle,
                message == null ? done + " dari " + items.size() + " selesai" : "");
        v.setTextViewText(R.id.widget_message, message == null ? "" : message);
        v.setViewVisibility(R.id.widget_message, message == null ? View.GONE : View.VISIBLE);

        // Formats each item's epoch milliseconds as 24-hour HH:mm in the default time zone;
        // Locale.US only fixes the digits used.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        for (int i = 0; i < ROWS.length; i++) {
            // Rows past the item count are hidden, and so are all rows while a message shows; a
            // fourth item onward is never drawn.
            boolean shown = message == null && i < items.size();
            v.setViewVisibility(ROWS[i], shown ? View.VISIBLE : View.GONE);
            if (!shown) continue;
            WidgetData.Item item = items.get(i);
            v.setTextViewText(TITLES[i], item.title);
            v.setTextViewText(TIMES[i], time.format(new Date(item.at)));
            v.setViewVisibility(DONE[i], item.done ? View.VISIBLE : View.GONE);
        }
        return v;
    }
}
