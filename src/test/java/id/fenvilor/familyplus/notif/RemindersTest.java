/*
 * Drives the reminder flow through exec. syncSchedule stores and arms alarms for future items, a
 * due alarm posts a notice with Selesai and Tunda 15 menit, and a tap or an in-app ack sends an
 * ack to the backend and logs it. Tests read the outcome from the notification listing, the shadow
 * AlarmManager, Store's alarm records and log, and WidgetData. An ack that cannot reach the
 * backend is logged as queued until WorkManager resends it, and lastStatus then flips from
 * "queued" to "sent".
 */
package id.fenvilor.familyplus.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.SystemClock;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.Backend;

/** The schedule, reminder, its actions, acks and their queue, the log, sign-out. */
public class RemindersTest extends PhoneTest {

    /**
     * Notices are listed under the int that localId derives from the occurrence id, so rows are
     * matched by these values rather than by "occ-1".
     */
    private static final int OCC_1 = Alarm.localId("occ-1");
    private static final int OCC_2 = Alarm.localId("occ-2");

    /**
     * Items fall at +2 min, +5 min and one hour ago. Only the two future ones get alarms, hence
     * scheduled 2 of total 3.
     */
    private String sync() throws Exception {
        long now = System.currentTimeMillis();
        return exec("FamilyPlus.syncSchedule {\"items\":["
                + "{\"id\":\"occ-1\",\"title\":\"Minum obat\",\"body\":\"1 tablet\",\"at\":" + (now + 120_000) + "},"
                + "{\"id\":\"occ-2\",\"title\":\"Siram tanaman\",\"at\":" + (now + 300_000) + "},"
                + "{\"id\":\"occ-3\",\"title\":\"Lama\",\"at\":" + (now - 3_600_000) + "}]}");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void syncSchedulesFutureItemsAndABadItemRejectsTheBatch() throws Exception {
        // exact is false because exact alarms have not been allowed here. SystemTest shows it
        // turning true after "allow exact-alarms".
        assertEquals("syncSchedule resolved {\"scheduled\":2,\"total\":3,\"exact\":false}", sync());
        // An item without "at" fails validation, so the whole batch is rejected. The count of 2
        // then shows the earlier alarms were neither cancelled nor joined by new ones.
        assertTrue(exec("FamilyPlus.syncSchedule {\"items\":[{\"id\":\"x\",\"title\":\"tanpa waktu\"}]}")
                .startsWith("syncSchedule rejected: items tidak valid: "));
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void dueAlarmShowsTheReminderWithBothActions() throws Exception {
        sync();
        // The waits fit minutes: 3 passes occ-1 at +2 min, 6 passes occ-2 at +5 min, and 16 passes
        // a 15-minute snooze.
        exec("wait 3");
        assertEquals(OCC_1 + ": Minum obat | 1 tablet [Selesai, Tunda 15 menit]", exec("notifications"));
        // Once the alarm fires, its stored record is removed.
        assertNull(Store.alarm(app, "occ-1"));
    }

    @Test
    public void doneActionRecordsSendsAndMarksTheWidget() throws Exception {
        WidgetData.save(app, new JSONArray("[{\"id\":\"occ-1\",\"title\":\"Minum obat\",\"at\":1}]"));
        sync();
        exec("wait 3");
        exec("tap " + OCC_1 + " Selesai");
        // After Selesai the same notification id is reused for a confirmation that the ack was
        // recorded.
        assertEquals(OCC_1 + ": Tercatat: Minum obat | Keluarga melihatnya begitu HP online", exec("notifications"));
        assertEquals("sent", lastStatus());
        // The done ack also marks the widget row with the same id, occ-1.
        assertTrue(WidgetData.items(app).get(0).done);
    }

    @Test
    public void snoozeActionClosesTheNoticeAndRemindsAgainIn15Minutes() throws Exception {
        sync();
        exec("wait 6");
        exec("tap " + OCC_2 + " Tunda 15 menit");
        assertFalse(exec("notifications").contains("Siram tanaman"));
        // The snooze alarm is 900_000 ms, that is 15 minutes, after now on the uptime clock.
        assertEquals(SystemClock.uptimeMillis() + 900_000, alarms().peekNextScheduledAlarm().triggerAtTime);
        // The snooze key carries the occurrence's snooze count, so the first snooze of occ-2 is
        // "occ-2:snooze:1".
        assertEquals("occ-2:snooze:1", Store.log(app).getJSONObject(0).getString("idempotencyKey"));
        assertEquals("sent", lastStatus());
        exec("wait 16");
        assertTrue(exec("notifications").contains(OCC_2 + ": Siram tanaman"));
    }

    @Test
    public void inAppAckSendsDoneAndSnoozeAndRejectsBadInput() throws Exception {
        sync();
        exec("FamilyPlus.ack {\"occurrenceId\":\"occ-1\",\"action\":\"done\"}");
        assertEquals("sent", lastStatus());
        // An in-app done drops the stored alarm, while a snooze keeps it and raises its
        // snoozeCount.
        assertNull(Store.alarm(app, "occ-1"));
        exec("FamilyPlus.ack {\"occurrenceId\":\"occ-2\",\"action\":\"snooze\"}");
        assertEquals(1, Store.alarm(app, "occ-2").snoozeCount);
        assertEquals("sent", lastStatus());
        // An empty occurrenceId and an action other than done or snooze both get the same
        // rejection.
        for (String bad : Arrays.asList("{\"occurrenceId\":\"\",\"action\":\"done\"}",
                "{\"occurrenceId\":\"occ-1\",\"action\":\"later\"}")) {
            assertEquals("ack rejected: occurrenceId dan action (done|snooze) wajib diisi",
                    exec("FamilyPlus.ack " + bad));
        }
    }

    @Test
    public void ackThatCannotBeSentIsQueuedAndResentByWorkManager() throws Exception {
        // The port is kept so that the restarted backend listens at the address already stored as
        // the base URL.
        int port = backend.port();
        backend.stop();
        exec("FamilyPlus.ack {\"occurrenceId\":\"occ-1\",\"action\":\"done\"}");
        assertEquals("queued", lastStatus());
        assertEquals("offline, menunggu jaringan", Store.log(app).getJSONObject(0).getString("detail"));
        backend = new Backend("Bearer abc", TODAY).start(port);
        // Once time passes, WorkManager runs the queued ack against the restarted backend, and the
        // status becomes sent.
        exec("wait 1");
        assertEquals("sent", lastStatus());
    }

    @Test
    public void logListsAcksNewestFirst() throws Exception {
        exec("FamilyPlus.ack {\"occurrenceId\":\"occ-1\",\"action\":\"done\"}");
        exec("FamilyPlus.ack {\"occurrenceId\":\"occ-2\",\"action\":\"done\"}");
        // getLog answers "getLog resolved " followed by JSON, so the prefix is cut before parsing.
        JSONArray entries = new JSONObject(exec("FamilyPlus.getLog {}").substring("getLog resolved ".length()))
                .getJSONArray("entries");
        assertEquals("occ-2:done", entries.getJSONObject(0).getString("idempotencyKey"));
        assertEquals("occ-1:done", entries.getJSONObject(1).getString("idempotencyKey"));
    }

    @Test
    public void clearSessionCancelsAlarmsAndKeepsOnlyBaseUrl() throws Exception {
        sync();
        exec("FamilyPlus.secureSet {\"key\":\"pin\",\"value\":\"1234\"}");
        WidgetData.save(app, new JSONArray("[{\"id\":\"occ-1\",\"title\":\"Minum obat\",\"at\":1}]"));
        // Sign-out cancels every alarm, both in AlarmManager and in Store, and empties the token,
        // the secrets and the widget rows. The base URL is kept, so the next sign-in reuses it.
        exec("FamilyPlus.clearSession {}");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(Store.alarms(app).isEmpty());
        assertEquals("http://127.0.0.1:" + backend.port(), Store.baseUrl(app));
        assertEquals("", Store.token(app));
        assertEquals("", Store.getSecret(app, "pin"));
        assertTrue(WidgetData.items(app).isEmpty());
    }
}
