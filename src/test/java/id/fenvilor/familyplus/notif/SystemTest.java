/*
 * Checks the plugin's calls into system features on a fresh Phone. Notification permission is
 * asked and answered by the "deny" and "allow" commands. The exact-alarm settings screen is
 * opened, and once allowed, alarms are set exact. Biometric unlock is driven by "enroll" and
 * "finger", and scanQr is rejected here. Status fields are read out of getStatus's JSON with a
 * regex.
 */
package id.fenvilor.familyplus.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import id.fenvilor.familyplus.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Notification permission, exact-alarm settings, biometric unlock, QR scan. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    private String status(String field) throws Exception {
        String s = phone.exec("FamilyPlus.getStatus {}");
        // Keeps only the field's value, either a quoted string with its quotes or a bare word, so
        // notifications gives "\"prompt\"" and exactAlarm gives "true".
        return s.replaceAll(".*\"" + field + "\":(\"[^\"]*\"|\\w+).*", "$1");
    }

    @Test
    public void notificationPermissionIsAskedAndItsAnswerReported() throws Exception {
        assertEquals("\"prompt\"", status("notifications"));
        phone.exec("FamilyPlus.requestNotificationPermission {}");
        // Each answer to the permission dialog returns text that includes the updated
        // notifications field.
        assertTrue(phone.exec("deny notifications").contains("\"notifications\":\"denied\""));
        phone.exec("FamilyPlus.requestNotificationPermission {}");
        assertTrue(phone.exec("allow notifications").contains("\"notifications\":\"granted\""));
    }

    @Test
    public void exactAlarmSettingsOpenAndTheirSwitchIsReported() throws Exception {
        // Opening the settings starts the REQUEST_SCHEDULE_EXACT_ALARM screen for the app's own
        // package.
        assertEquals("openExactAlarmSettings resolved\n"
                        + "started android.settings.REQUEST_SCHEDULE_EXACT_ALARM package:id.fenvilor.familyplus",
                phone.exec("FamilyPlus.openExactAlarmSettings {}"));
        phone.exec("allow exact-alarms");
        assertEquals("true", status("exactAlarm"));
        // Once exact alarms are allowed, sync reports exact true, and the alarm it sets has an
        // exact window.
        assertTrue(phone.exec("FamilyPlus.syncSchedule {\"items\":[{\"id\":\"occ-1\",\"title\":\"Minum obat\",\"at\":"
                + (System.currentTimeMillis() + 600_000) + "}]}").contains("\"exact\":true"));
        ShadowAlarmManager alarms = shadowOf(phone.activity().getSystemService(AlarmManager.class));
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.peekNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void authenticateIsUnavailableWithoutEnrolment() throws Exception {
        // With nothing enrolled, authenticate resolves with unavailable instead of showing a
        // prompt.
        assertEquals("authenticate resolved {\"ok\":false,\"unavailable\":true}",
                phone.exec("FamilyPlus.authenticate {}"));
    }

    @Test
    public void authenticateReportsCancelAndSuccess() throws Exception {
        phone.exec("enroll");
        phone.exec("FamilyPlus.authenticate {\"reason\":\"Buka kunci\"}");
        // A cancelled prompt resolves with ok false and the cancel message, and a later success
        // resolves with ok true.
        assertEquals("authenticate resolved {\"ok\":false,\"error\":\"Dibatalkan oleh pengguna\"}",
                phone.exec("finger cancel"));
        phone.exec("FamilyPlus.authenticate {}");
        assertEquals("authenticate resolved {\"ok\":true}", phone.exec("finger ok"));
    }

    @Test
    public void scanQrWithoutPlayServicesIsRejected() throws Exception {
        assertTrue(phone.exec("FamilyPlus.scanQr {}").startsWith("scanQr rejected: Pemindai QR belum tersedia: "));
    }
}
