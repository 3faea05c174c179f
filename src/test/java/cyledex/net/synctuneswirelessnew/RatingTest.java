/*
 * Exercises the rating prompt both directly through RatingRequestPolicy and through the main
 * screen. The policy test grows the run and sync counters in AppStatPrefs step by step and checks
 * which question askUser picks after each stored answer. The screen test presets the counters,
 * launches the app through AppHost, answers the latest dialog and relaunches to see the next
 * question. Both rely on counters and answers being read back by any AppStatPrefs over the same
 * application, as the last assertion of the first test shows.
 */
package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cyledex.net.synctuneswirelessnew.common.AppStatPrefs;
import cyledex.net.synctuneswirelessnew.common.RatingRequestPolicy;
import cyledex.net.synctuneswirelessnew.common.RatingRequestPolicy.AskType;
import cyledex.net.synctuneswirelessnew.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /**
     * Raises the counters one increment at a time, runs first and then syncs, since the prefs only
     * expose increment calls; a count of zero leaves that counter as it is.
     */
    private static void add(AppStatPrefs stats, int runs, int syncs) {
        for (int i = 0; i < runs; i++) {
            stats.incrementAppRunCount();
        }
        for (int i = 0; i < syncs; i++) {
            stats.incrementSyncCount();
        }
    }

    @Test
    public void policyDecidesFromTheStoredCountersAndAnswers() {
        AppStatPrefs stats = new AppStatPrefs(RuntimeEnvironment.getApplication());
        RatingRequestPolicy policy = new RatingRequestPolicy(stats);
        add(stats, 10, 0);
        assertEquals(AskType.NONE, policy.askUser());
        add(stats, 0, 90);
        assertEquals(AskType.NONE, policy.askUser());
        // 10 runs with 0 syncs, and then 10 runs with 90 syncs, both ask nothing; one more sync,
        // making 91, turns the answer into ENJOYING.
        add(stats, 0, 1);
        assertEquals(AskType.ENJOYING, policy.askUser());
        // Answer 1, the value the screen test shows the positive button records, moves the policy
        // on to the rate question.
        policy.setUserEnjoying(1);
        assertEquals(AskType.RATEUS, policy.askUser());
        // After answer 2 to the rate question nothing is asked, and the next target becomes 25
        // runs.
        policy.setUserWantsToRate(2);
        assertEquals(AskType.NONE, policy.askUser());
        assertEquals(25, stats.getTargetRuns());
        // 15 more runs bring the run count from 10 to 25, meeting the new target, so the enjoying
        // question comes back.
        add(stats, 15, 0);
        assertEquals(AskType.ENJOYING, policy.askUser());
        // Answer 2 to the enjoying question leads to FEEDBACK instead of RATEUS.
        policy.setUserEnjoying(2);
        assertEquals(AskType.FEEDBACK, policy.askUser());
        policy.setUserFeedback(1);
        // A new prefs object and policy over the same application read the stored feedback answer
        // and ask nothing.
        assertEquals(AskType.NONE, new RatingRequestPolicy(new AppStatPrefs(RuntimeEnvironment.getApplication())).askUser());
    }

    /**
     * Presses one button on the most recent dialog, lets queued work run through host.settle, and
     * returns that dialog so its title can be checked after it is answered.
     */
    private static AlertDialog answer(AppHost host, int button) throws Exception {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        host.settle();
        return d;
    }

    @Test
    public void theMainScreenAsksOnceTheCountersReachTheRule() throws Exception {
        AppHost host = TestApp.host();
        AppStatPrefs stats = new AppStatPrefs(host.app);
        // 9 runs and 91 syncs; the launch adds the tenth run, which reaches the same 10 and 91
        // point where the policy test first got ENJOYING.
        add(stats, 9, 91);
        host.grantPermissions();
        host.launch();
        assertEquals("Enjoying Synctunes?", shadowOf(answer(host, AlertDialog.BUTTON_POSITIVE)).getTitle().toString());
        assertEquals(1, stats.getUserEnjoyingValue());
        host.shutdown();

        // Relaunching reads the stored yes and shows the rate dialog; accepting it records 1 as
        // rated and sends an intent to the store details URI for this package.
        host.launch();
        assertEquals("Rate Synctunes", shadowOf(answer(host, AlertDialog.BUTTON_POSITIVE)).getTitle().toString());
        assertEquals(1, stats.getUserRated());
        assertEquals("market://details?id=" + host.app.getPackageName(),
                host.otherIntents.get(host.otherIntents.size() - 1).getDataString());
        host.shutdown();

        // Clearing the remembered dialogs is what lets the null check prove that this launch
        // showed none.
        ShadowAlertDialog.reset();
        host.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        host.shutdown();
    }
}
