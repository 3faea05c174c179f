/*
 * Drives MainActivity through AppHost as a user would. It changes Wi-Fi, stops and starts the
 * service, broadcasts sync stats, installs another edition and blocks the sync folder. It then
 * reads the visible texts to check the list and follows where each help button leads. Each test
 * builds a fresh host, and the @After hook clears the static purchases and shuts the host down.
 * This keeps a test's subscription and screens from reaching the next test.
 */
package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import cyledex.net.synctuneswirelessnew.InfoDisplayManager.HELP_BUTTONS;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.host.AppHost;
import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.service.syncstats.SyncStatsManager;
import cyledex.net.synctuneswirelessnew.ui.subscription.SubscriptionActivity;

/** The main screen's panel and list (InfoDisplayManager) and its help buttons, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by every test before launch; stop() uses it, so each test must assign it.
     */
    private AppHost host;

    /**
     * Permissions are granted before launch. With a null wifiIp no wifi call is made, so the
     * network stays as the host starts it.
     */
    private MainActivity start(String wifiIp) throws Exception {
        host = TestApp.host();
        host.grantPermissions();
        if (wifiIp != null) {
            host.wifi(wifiIp, "home");
        }
        return (MainActivity) host.launch();
    }

    @After
    public void stop() {
        // PURCHASES is static, so it is emptied here to stop a subscription from one test from
        // making the next one premium.
        BillingClient.PURCHASES.clear();
        host.shutdown();
    }

    private List<String> shown() {
        return AppHost.texts(host.front());
    }

    @Test
    public void listFollowsWifiServiceStateAndCounts() throws Exception {
        start(null);
        // Without Wi-Fi the list shows "Connect Wifi".
        assertTrue(shown().contains("Connect Wifi"));
        assertFalse(shown().contains("Ready to Sync iTunes"));

        // wifi() broadcasts and settles, so the screen is already updated when it is read.
        host.wifi("127.0.0.1", "home");
        List<String> texts = shown();
        assertTrue(texts.contains("IP: 127.0.0.1"));
        assertTrue(texts.contains("Wifi: \"home\""));
        assertTrue(texts.contains("Port: " + new Settings(host.app).port()));
        // The status line is found by position: it is the entry right after "❌Non-premium".
        assertEquals("Ready to Sync iTunes", texts.get(texts.indexOf("❌Non-premium") + 1));

        // the scanner's counts, as SyncStatsManager broadcasts them
        new SyncStatsManager(host.app, new Handler(Looper.getMainLooper())).updateSyncStats(12, 1, 0);
        // settle runs the main looper so that the stats broadcast reaches the activity; of the
        // counts 12, 1 and 0, the line shows 12.
        host.settle();
        texts = shown();
        assertEquals("Great! 12 iTunes synced", texts.get(texts.indexOf("❌Non-premium") + 1));
        assertTrue(texts.contains("Sync more iTunes"));

        // A stop asked through the app is recorded, and settle then destroys the service through
        // AppHost.
        host.app.stopService(new Intent(host.app, SyncService.class));
        host.settle();
        texts = shown();
        assertTrue(texts.contains("Enable Synctunes Service"));
        assertTrue(texts.contains("Port: ----"));

        // A null ip clears the active network.
        host.wifi(null, null);
        assertTrue(shown().contains("IP: ----"));
        assertTrue(shown().contains("Connect Wifi"));
    }

    @Test
    public void otherEditionUnwritableLocationAndSubscriptionChangeTheListAndTheirButtons() throws Exception {
        // The host is built by hand because the other edition must be installed and the
        // subscription made before the first launch.
        host = TestApp.host();
        PackageInfo other = new PackageInfo();
        // Installing a package with this name puts "Remove this version" in the list.
        other.packageName = "cyledex.net.synctuneswireless";
        shadowOf(host.app.getPackageManager()).installPackage(other);
        host.grantPermissions();
        host.wifi("127.0.0.1", "home");
        TestApp.subscribe(host);
        host.launch();
        List<String> texts = shown();
        assertTrue(texts.contains("Remove this version"));
        assertTrue(texts.contains("✔Premium"));
        assertFalse(texts.contains("Subscribe Unlimited"));
        TestApp.press(host, HELP_BUTTONS.UNINSTALL_APP);
        // The button's intent targets another app, so AppHost records it in otherIntents rather
        // than starting it.
        assertEquals(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, lastOther().getAction());
        // After shutdown the same host is launched again, so a new MainActivity reads the changed
        // sync folder.
        host.shutdown();

        // a file where the sync folder should be
        File syncPath = new File(new Settings(host.app).getSyncPath());
        // The folder and its contents are removed first, because File.delete fails on a non-empty
        // directory; a plain file then takes the folder's path.
        deleteTree(syncPath);
        syncPath.createNewFile();
        host.launch();
        assertTrue(shown().contains("Sync location is not writable"));
        assertFalse(shown().contains("Ready to Sync iTunes"));
        TestApp.press(host, HELP_BUTTONS.WRITE_PRROTECTED);
        assertTrue(host.front() instanceof SettingsActivity);
    }

    /**
     * Depth-first: children are deleted before their directory. For a file, listFiles gives null
     * and the file is deleted directly; failures are ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /**
     * The most recent intent meant for another app; this throws if none has been recorded.
     */
    private Intent lastOther() {
        return host.otherIntents.get(host.otherIntents.size() - 1);
    }

    @Test
    public void helpButtonsDoTheirActions() throws Exception {
        start(null);
        // The service preference is turned off and the service is stopped, so the screen starts
        // with no Wi-Fi and no service.
        new Settings(host.app).updateServicePref(false);
        host.app.stopService(new Intent(host.app, SyncService.class));
        host.settle();
        TestApp.press(host, HELP_BUTTONS.ENABLE_WIFI);
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, lastOther().getAction());
        TestApp.press(host, HELP_BUTTONS.OPEN_APP_PREFS);
        assertTrue(host.front() instanceof SettingsActivity);
        // Finishing and then settling lets AppHost destroy the screen and resume MainActivity, so
        // the next press acts on the main screen.
        host.front().finish();
        host.settle();
        TestApp.press(host, HELP_BUTTONS.SUBSCRIBE_APP);
        assertTrue(host.front() instanceof SubscriptionActivity);
        host.front().finish();
        host.settle();

        // The start is only recorded here; the settle inside the following wifi() creates the
        // service.
        host.app.startService(new Intent(host.app, SyncService.class));
        host.wifi("127.0.0.1", "home");
        // the server thread reports READY when it listens
        TestApp.waitFor(host, () -> shown().contains("Ready to Sync iTunes"));
        // The link opens in another app, so its URL is read from the recorded intent's data.
        TestApp.press(host, HELP_BUTTONS.DESKTOP_APP_LINK);
        assertEquals(host.app.getString(R.string.desktop_app_link), lastOther().getDataString());
        TestApp.press(host, HELP_BUTTONS.SHOW_SYNC_LOCATION);
        assertEquals(new Settings(host.app).getSyncPath(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        new SyncStatsManager(host.app, new Handler(Looper.getMainLooper())).updateSyncStats(3, 0, 0);
        host.settle();
        TestApp.press(host, HELP_BUTTONS.PLAY_MUSIC);
        // The music app intent carries its category in its selector, not in the intent itself.
        assertTrue(lastOther().getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
    }
}
