/*
 * Pushes OneSignal-style payloads through exec and reads back the notification listing. Only a
 * payload whose additionalData has kind "tugas" and an occurrence id gains the Selesai and Tunda
 * 15 menit actions. Any other kind, or a missing occurrence, leaves the notice plain.
 */
package id.fenvilor.familyplus.notif;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A OneSignal push of kind "tugas" gets the reminder's actions. */
public class PushTest extends PhoneTest {

    /**
     * Posts a push under the given Android notification id, with data as raw additionalData JSON,
     * and returns the listing, whose rows start with that id.
     */
    private String push(int id, String data) throws Exception {
        exec("push {\"title\":\"Minum obat\",\"body\":\"1 tablet\",\"androidNotificationId\":" + id
                + ",\"additionalData\":" + data + "}");
        return exec("notifications");
    }

    @Test
    public void taskPushGetsDoneAndSnoozeActions() throws Exception {
        assertEquals("4242: Minum obat | 1 tablet [Selesai, Tunda 15 menit]",
                push(4242, "{\"kind\":\"tugas\",\"occurrence\":\"occ-1\"}"));
        exec("tap 4242 Selesai");
        assertEquals("sent", lastStatus());
        // The ack's key is the payload's occurrence plus ":done", here "occ-1:done". Entry 0 of
        // the log is the newest.
        assertEquals("occ-1:done", Store.log(app).getJSONObject(0).getString("idempotencyKey"));
    }

    @Test
    public void pushOfAnotherKindIsLeftAlone() throws Exception {
        assertEquals("4243: Minum obat | 1 tablet", push(4243, "{\"kind\":\"info\",\"occurrence\":\"occ-2\"}"));
    }

    @Test
    public void taskPushWithoutOccurrenceIsLeftAlone() throws Exception {
        assertEquals("4244: Minum obat | 1 tablet", push(4244, "{\"kind\":\"tugas\"}"));
    }
}
