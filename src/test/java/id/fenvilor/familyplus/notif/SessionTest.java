/*
 * Starts a fresh Phone before each test and calls the FamilyPlus plugin through its bridge. The
 * tests check the plugin's registration and notification channel, configure's storage and
 * validation, the secret store's set, get and remove, and getStatus's defaults on a new phone.
 */
package id.fenvilor.familyplus.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import id.fenvilor.familyplus.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up, the session, secrets and status, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @Test
    public void startRegistersThePluginAndCreatesTheChannel() {
        assertNotNull(phone.activity().getBridge().getPlugin("FamilyPlus"));
        assertNotNull(phone.activity().getSystemService(NotificationManager.class)
                .getNotificationChannel(Notifier.CHANNEL_ID));
    }

    @Test
    public void configureStoresStrippedBaseUrlAndEncryptedToken() throws Exception {
        assertEquals("configure resolved", phone.exec(
                "FamilyPlus.configure {\"baseUrl\":\"http://127.0.0.1:8787/api//\",\"token\":\"Bearer abc\"}"));
        assertEquals("http://127.0.0.1:8787/api", Store.baseUrl(phone.activity()));
        assertEquals("Bearer abc", Store.token(phone.activity()));
    }

    @Test
    public void configureWithAnEmptyFieldIsRejectedAndStoresNothing() throws Exception {
        assertEquals("configure rejected: baseUrl dan token wajib diisi", phone.exec(
                "FamilyPlus.configure {\"baseUrl\":\"http://127.0.0.1:8787\",\"token\":\"\"}"));
        // A rejected configure leaves the base URL empty.
        assertEquals("", Store.baseUrl(phone.activity()));
    }

    @Test
    public void secretIsKeptReadAndRemoved() throws Exception {
        phone.exec("FamilyPlus.secureSet {\"key\":\"pin\",\"value\":\"1234\"}");
        assertEquals("secureGet resolved {\"value\":\"1234\"}", phone.exec("FamilyPlus.secureGet {\"key\":\"pin\"}"));
        phone.exec("FamilyPlus.secureRemove {\"key\":\"pin\"}");
        // A removed key reads back as an empty string rather than failing.
        assertEquals("secureGet resolved {\"value\":\"\"}", phone.exec("FamilyPlus.secureGet {\"key\":\"pin\"}"));
    }

    @Test
    public void statusReportsItsFiveFields() throws Exception {
        // A new phone reports notifications "prompt", no exact alarms, no biometric, and no
        // scheduled alarms or widgets.
        assertEquals("getStatus resolved {\"notifications\":\"prompt\",\"exactAlarm\":false,"
                        + "\"biometric\":false,\"scheduled\":0,\"widgets\":0}",
                phone.exec("FamilyPlus.getStatus {}"));
    }
}
