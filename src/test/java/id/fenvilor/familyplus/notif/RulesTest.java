/*
 * Calls the pieces beneath the bridge directly: Notifier.sync's reconcile, AckSender's
 * classification of replies, Store's log rules, and AckWorker's result. The reply test runs its
 * own HttpServer that answers every ack with the status code named in the occurrence id. The
 * worker test uses the inherited backend, which knows occ-1 and occ-2 but not occ-9.
 */
package id.fenvilor.familyplus.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.junit.Test;

/** The rules beneath the flows: sync's reconcile, the reply classes, the log, the worker. */
public class RulesTest extends PhoneTest {

    @Test
    public void syncKeepsSnoozedAndUnchangedAlarmsAndCancelsDroppedOnes() throws Exception {
        long at = System.currentTimeMillis() + 600_000;
        Alarm a = Alarm.local("occ-1", "Minum obat", "", at);
        Alarm b = Alarm.local("occ-2", "Siram tanaman", "", at);
        // sync returns how many alarms it newly armed.
        assertEquals(2, Notifier.sync(app, Arrays.asList(a, b)));
        exec("FamilyPlus.ack {\"occurrenceId\":\"occ-1\",\"action\":\"snooze\"}");
        // occ-1 is snoozed, so its changed time is ignored, and b is unchanged, so nothing is
        // re-armed and the count is 0.
        assertEquals(0, Notifier.sync(app, Arrays.asList(Alarm.local("occ-1", "Minum obat", "", at + 1), b)));
        assertEquals(1, Store.alarm(app, "occ-1").snoozeCount);
        // Dropping occ-1 from the list removes its record. Changing occ-2's time re-arms it,
        // giving 1.
        assertEquals(1, Notifier.sync(app, Arrays.asList(Alarm.local("occ-2", "Siram tanaman", "", at + 1))));
        assertNull(Store.alarm(app, "occ-1"));
    }

    @Test
    public void repliesAreClassifiedByStatusCode() throws Exception {
        // The occurrence id is the status code this server answers with.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // An ack path such as /api/fp/occurrences/201/done splits into "", api, fp,
            // occurrences, 201, done, so index 4 is the code. A length of -1 sends no body.
            ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().split("/")[4]), -1);
            ex.close();
        });
        server.start();
        Store.saveConfig(app, "http://127.0.0.1:" + server.getAddress().getPort(), "Bearer abc");
        // The expected classes are 201 SENT, 200 DUPLICATE, 429 and 503 RETRY, and 401, 404 and
        // 400 FAILED.
        int[] codes = {201, 200, 401, 404, 429, 503, 400};
        AckSender.Kind[] kinds = {AckSender.Kind.SENT, AckSender.Kind.DUPLICATE, AckSender.Kind.FAILED,
                AckSender.Kind.FAILED, AckSender.Kind.RETRY, AckSender.Kind.RETRY, AckSender.Kind.FAILED};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("HTTP " + codes[i], kinds[i],
                    AckSender.send(app, AckRequest.done(String.valueOf(codes[i])), 4000).kind);
        }
        server.stop(0);
        // With the server stopped, a connection that cannot be made counts as RETRY.
        assertEquals(AckSender.Kind.RETRY, AckSender.send(app, AckRequest.done("201"), 4000).kind);
        Store.clearSession(app);
        // Without a session the send reports that the user is not signed in.
        assertEquals("belum masuk di app", AckSender.send(app, AckRequest.done("201"), 4000).detail);
    }

    @Test
    public void queuedNeverOverwritesSentAndTheLogKeeps30() throws Exception {
        AckRequest done = AckRequest.done("occ-1");
        Store.logStatus(app, done, "sent", null);
        // A queued entry does not replace a sent one with the same key.
        Store.logQueued(app, done);
        assertEquals("sent", lastStatus());
        // Forty distinct snooze keys leave only the 30 newest, with snooze:40 first.
        for (int i = 1; i <= 40; i++) Store.logQueued(app, AckRequest.snooze("occ-1", i));
        assertEquals(30, Store.log(app).length());
        assertEquals("occ-1:snooze:40", Store.log(app).getJSONObject(0).getString("idempotencyKey"));
    }

    @Test
    public void ackWorkerSucceedsFailsOrRetries() throws Exception {
        assertEquals(ListenableWorker.Result.success(), work("occ-1"));
        assertEquals(ListenableWorker.Result.failure(), work("occ-9"));
        backend.stop();
        assertEquals(ListenableWorker.Result.retry(), work("occ-2"));
    }

    private ListenableWorker.Result work(String occurrenceId) {
        // Runs the worker synchronously, with a done request for the given occurrence as its input
        // data.
        return TestWorkerBuilder.from(app, AckWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(AckRequest.done(occurrenceId).toData())
                .build()
                .doWork();
    }
}
