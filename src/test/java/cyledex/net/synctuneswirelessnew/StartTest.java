/*
 * Tests the launch path. With permissions, the launcher counts a run, starts the sync service and
 * ends on MainActivity; without them, ServicePermissionActivity stays in front and requests the
 * foreground data sync permission. The third test drives that permission screen alone through an
 * ActivityController to see what a resume does after a denial and after a later grant. The last
 * test shows that the stored service setting decides whether any service is started.
 */
package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import cyledex.net.synctuneswirelessnew.common.AppStatPrefs;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherCountsTheRunStartsTheServiceAndOpensTheMainScreen() throws Exception {
        AppHost host = TestApp.host();
        host.grantPermissions();
        Activity front = host.launch();
        assertTrue(front instanceof MainActivity);
        assertEquals(1, new AppStatPrefs(host.app).getAppRunCount());
        assertNotNull(host.service);
        host.shutdown();
    }

    @Test
    public void withoutPermissionsTheGateStaysAndAsksForThem() throws Exception {
        AppHost host = TestApp.host();
        Activity front = host.launch();
        assertTrue(front instanceof ServicePermissionActivity);
        // Only the data sync permission is requested, and no run is counted because the main path
        // was never reached.
        assertArrayEquals(new String[]{Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC},
                shadowOf(front).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, new AppStatPrefs(host.app).getAppRunCount());
    }

    @Test
    public void aDenialIsNotAskedAgainOnResumeAndAGrantInTheSettingsLetsThroughThen() {
        // setup creates, starts and resumes the screen, which makes its first permission request.
        ActivityController<ServicePermissionActivity> gate = Robolectric.buildActivity(ServicePermissionActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(gate.get()).getLastRequestedPermission();
        // After a denial is fed back, pausing and resuming must not ask again: the last request
        // stays the very same object and the screen keeps running.
        gate.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        gate.pause().resume();
        assertSame(asked, shadowOf(gate.get()).getLastRequestedPermission());
        assertFalse(gate.get().isFinishing());
        // Once notification and data sync permissions are both granted outside the screen, the
        // next resume finishes it.
        shadowOf(gate.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC);
        gate.pause().resume();
        assertTrue(gate.get().isFinishing());
    }

    @Test
    public void serviceSettingOffStartsNoService() throws Exception {
        AppHost host = TestApp.host();
        // The service setting is turned off before launch, so the main screen opens with no
        // service started.
        new Settings(host.app).updateServicePref(false);
        host.grantPermissions();
        assertTrue(host.launch() instanceof MainActivity);
        assertNull(host.service);
        host.shutdown();
    }
}
