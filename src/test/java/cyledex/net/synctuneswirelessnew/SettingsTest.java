/*
 * Opens the settings screen the way a user would, from the main screen's button and then the first
 * header, and tests the general fragment's validation, summaries and service switch. Changes go
 * through the fragment's onPreferenceChange, whose boolean result says whether the value is
 * accepted. Refusals are checked through the title of the latest alert dialog. Setup has to run in
 * order (grant, launch, click, settle, header click, settle) because each step needs the previous
 * activity or fragment in front.
 */
package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import cyledex.net.synctuneswirelessnew.SettingsActivity.GeneralPreferenceFragment;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.host.AppHost;

/** The settings screen, opened from the main screen's Settings button and its one header. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;
    private GeneralPreferenceFragment general;

    @Before
    public void open() throws Exception {
        host = TestApp.host();
        host.grantPermissions();
        host.launch();
        host.front().findViewById(R.id.btnSettings).performClick();
        host.settle();
        PreferenceActivity headers = (PreferenceActivity) host.front();
        // Clicking the first header by hand loads the general fragment, which is then taken as the
        // first fragment of the front activity.
        headers.onHeaderClick((PreferenceActivity.Header) headers.getListAdapter().getItem(0), 0);
        host.settle();
        general = (GeneralPreferenceFragment) host.front().getFragmentManager().getFragments().get(0);
    }

    @After
    public void close() {
        host.shutdown();
    }

    /**
     * Returns the fragment's verdict on the new value; for a key that has no preference on the
     * screen, a detached EditTextPreference carrying that key is passed instead.
     */
    private boolean change(String key, Object value) {
        Preference p = general.findPreference(key);
        if (p == null) {
            // taken off the screen from Q; its listener is the fragment still
            p = new EditTextPreference(host.front());
            p.setKey(key);
        }
        return general.onPreferenceChange(p, value);
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void folderNameAndPortAreValidated() {
        // Port 0 and an empty port are refused and 9000 is accepted; only the first refusal's
        // dialog title is checked.
        assertFalse(change("port", "0"));
        assertEquals("Invalid port", dialogTitle());
        assertFalse(change("port", ""));
        assertTrue(change("port", "9000"));
        // Each bad folder name (empty, a single dot, or one containing either slash) must raise
        // its own Invalid name dialog, so the remembered dialogs are reset before each one.
        for (String bad : new String[]{"", ".", "a/b", "a\\b"}) {
            ShadowAlertDialog.reset();
            assertFalse(bad, change("sync_path", bad));
            assertEquals("Invalid name", dialogTitle());
        }
        assertTrue(change("sync_path", "Tunes"));
        // The sdcard_location key finds no preference on this screen.
        assertNull(general.findPreference("sdcard_location"));
    }

    @Test
    public void summariesFollowTheSettings() {
        // The summary tracks the stored value: it starts as the port from Settings and reads 9001
        // right after a commit, with no call into the fragment.
        Preference port = general.findPreference("port");
        assertEquals(Integer.toString(new Settings(host.app).port()), port.getSummary());
        port.getSharedPreferences().edit().putString("port", "9001").commit();
        assertEquals("9001", port.getSummary());
    }

    @Test
    public void serviceSwitchStopsAndStartsTheServiceAndAFailedStartUnchecksIt() throws Exception {
        // The switch starts checked, and turning it off stops the service, so host.service is null
        // after settling.
        CheckBoxPreference service = (CheckBoxPreference) general.findPreference("service_on");
        assertTrue(service.isChecked());
        assertTrue(change("service_on", false));
        host.settle();
        assertNull(host.service);

        // Holding the configured port open makes the restarted service fail: the change is
        // accepted first, then the service goes away, the checkbox and the stored setting turn
        // off, and a failure dialog is shown.
        try (ServerSocket busy = new ServerSocket(new Settings(host.app).port())) {
            assertTrue(change("service_on", true));
            TestApp.waitFor(host, () -> host.service == null);
        }
        assertFalse(service.isChecked());
        assertFalse(new Settings(host.app).serviceOn());
        assertEquals("Service failed to start", dialogTitle());
    }
}
