/*
 * Base for scenario tests. Before each test it starts a Backend on port 0 that expects "Bearer
 * abc" and holds the two occurrences, boots a Phone, and configures the plugin with the backend's
 * actual port and that same token; the backend stops after the test. Subclasses run commands
 * through exec and check Store's log with lastStatus.
 */
package id.fenvilor.familyplus.notif;

import android.content.Context;

import id.fenvilor.familyplus.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;

/** A phone signed in to the backend stand-in, which holds occ-1 (07:00) and occ-2 (09:30). */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

    static final String TODAY = "[{\"id\":\"occ-1\",\"title\":\"Minum obat\",\"time\":\"07:00\"},"
            + "{\"id\":\"occ-2\",\"title\":\"Siram tanaman\",\"time\":\"09:30\"}]";

    Backend backend;
    Phone phone;
    Context app;

    @Before
    public void start() throws Exception {
        backend = new Backend("Bearer abc", TODAY).start(0);
        phone = Phone.start();
        app = phone.activity().getApplicationContext();
        // Runs before the test body, so every test begins signed in to this backend.
        configure("Bearer abc");
    }

    @After
    public void stop() {
        backend.stop();
    }

    String exec(String line) throws Exception {
        return phone.exec(line);
    }

    void configure(String token) throws Exception {
        exec("FamilyPlus.configure {\"baseUrl\":\"http://127.0.0.1:" + backend.port()
                + "\",\"token\":\"" + token + "\"}");
    }

    /** The status of the newest log entry. */
    String lastStatus() {
        // Entry 0 of Store's log is taken as the newest; an empty log gives null there.
        return Store.log(app).optJSONObject(0).optString("status");
    }
}
