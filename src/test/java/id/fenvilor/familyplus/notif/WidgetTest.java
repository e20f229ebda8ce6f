/*
 * Stores today's rows in WidgetData and reads the rendered widget back with "widget". Rows are
 * drawn in time order under a done count, and a lock, sign-out or an empty list replaces the rows
 * with a message. Once a widget exists, the worker under the unique name "familyplus-widget"
 * fetches today's list from the backend. A 401 marks the widget signed out, and a failed fetch is
 * retried.
 */
package id.fenvilor.familyplus.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkManager;

import org.json.JSONArray;
import org.junit.Test;

/** The widget of today's tasks, its worker, and pinning it. */
public class WidgetTest extends PhoneTest {

    /**
     * Three rows out of time order, of which only b is done, to check sorting and the done mark.
     */
    private static final String ROWS = "[{\"id\":\"b\",\"title\":\"Siram tanaman\",\"at\":%d,\"done\":true},"
            + "{\"id\":\"a\",\"title\":\"Minum obat\",\"at\":%d,\"done\":false},"
            + "{\"id\":\"c\",\"title\":\"Jemput adik\",\"at\":%d,\"done\":false}]";

    private void store() throws Exception {
        // 09:30, 07:00 and 15:00 of 1 Jan 2026 in the phone's zone, out of order.
        long day = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01").getTime();
        WidgetData.save(app, new JSONArray(String.format(ROWS,
                day + 570 * 60_000L, day + 420 * 60_000L, day + 900 * 60_000L)));
    }

    @Test
    public void rendersStoredOccurrencesInTimeOrderWithTheirDoneMark() throws Exception {
        store();
        exec("widget add");
        // Rows sort as 07:00, 09:30, 15:00. The header counts 1 of 3 done, and only the done row
        // ends in "| Selesai".
        assertEquals("widget 1:\n  Tugas hari ini\n  1 dari 3 selesai\n  07:00 | Minum obat\n"
                + "  09:30 | Siram tanaman | Selesai\n  15:00 | Jemput adik", exec("widget"));
    }

    @Test
    public void lockedSignedOutAndEmptyShowAMessageInsteadOfRows() throws Exception {
        store();
        exec("widget add");
        // locked:true swaps the rows for a lock message, and the next refresh without it unlocks.
        exec("FamilyPlus.refreshWidget {\"locked\":true}");
        assertEquals("widget 1:\n  Tugas hari ini\n  Terkunci. Buka aplikasi untuk melihat tugas", exec("widget"));
        exec("FamilyPlus.refreshWidget {}");
        WidgetData.save(app, new JSONArray());
        // renderAll redraws from WidgetData straight away, and an empty list shows the no-tasks
        // text.
        TodayWidget.renderAll(app);
        assertEquals("widget 1:\n  Tugas hari ini\n  Tidak ada tugas hari ini", exec("widget"));
        exec("FamilyPlus.clearSession {}");
        assertEquals("widget 1:\n  Tugas hari ini\n  Masuk di aplikasi Family+ untuk melihat tugas", exec("widget"));
    }

    @Test
    public void workerFetchesTodayIntoWidgetData() throws Exception {
        exec("widget add");
        exec("wait 1");
        // The backend's list here gives two rows, occ-1 at 07:00 and occ-2 at 09:30.
        assertEquals(2, WidgetData.items(app).size());
        assertTrue(exec("widget").contains("07:00 | Minum obat\n  09:30 | Siram tanaman"));
    }

    @Test
    public void workerLeavesTheWidgetSignedOutOn401AndRetriesOffline() throws Exception {
        exec("widget add");
        // A wrong token makes the fetch get 401, which sets the signed-out flag.
        configure("Bearer salah");
        exec("wait 1");
        assertTrue(WidgetData.signedOut(app));
        backend.stop();
        configure("Bearer abc");
        exec("FamilyPlus.refreshWidget {}");
        exec("wait 1");
        // With the backend stopped, one attempt has run and failed, and the unique work is still
        // held for a retry.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("familyplus-widget")
                .get().get(0).getRunAttemptCount());
    }

    @Test
    public void doneElsewhereMarksTheRowAtOnce() throws Exception {
        exec("widget add");
        exec("wait 1");
        // A done ack marks the widget row at once, without waiting for the worker.
        exec("FamilyPlus.ack {\"occurrenceId\":\"occ-2\",\"action\":\"done\"}");
        assertTrue(exec("widget").contains("1 dari 2 selesai"));
        assertTrue(exec("widget").contains("09:30 | Siram tanaman | Selesai"));
    }

    @Test
    public void refreshWithoutWidgetsEnqueuesNoWork() throws Exception {
        exec("FamilyPlus.refreshWidget {}");
        // Without any widget placed, refresh enqueues nothing under the unique name.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("familyplus-widget").get().isEmpty());
    }

    @Test
    public void pinWidgetAsksTheLauncher() throws Exception {
        assertEquals("pinWidget resolved {\"requested\":true}", exec("FamilyPlus.pinWidget {}"));
        // After the pin request the status no longer reports zero widgets.
        assertFalse(exec("FamilyPlus.getStatus {}").contains("\"widgets\":0"));
    }
}
