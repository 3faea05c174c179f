/*
 * Drives the syncing and subscription screens and the Repository's server status through a
 * launched app. Each test starts from the main screen with permissions granted. Each ends by
 * clearing BillingClient's static purchase and product lists and shutting the host down, so no
 * billing state carries into the next test. Billing results are set by adding entries to those
 * static lists and making the app's billing wrapper reconnect, then idling the main looper so the
 * screen can update.
 */
package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import cyledex.net.synctuneswirelessnew.application.MyApplication;
import cyledex.net.synctuneswirelessnew.common.SubscriptionStore;
import cyledex.net.synctuneswirelessnew.host.AppHost;
import cyledex.net.synctuneswirelessnew.repo.Repository;
import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.ui.subscription.SubscriptionActivity;

/** The syncing and subscription screens, billing through its stand-in, and the server status. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = TestApp.host();
        host.grantPermissions();
        host.launch();
    }

    @After
    public void stop() {
        BillingClient.PURCHASES.clear();
        BillingClient.PRODUCTS.clear();
        host.shutdown();
    }

    @Test
    public void syncingScreenShowsTheFileBeingReceivedAndClosesOnReady() throws Exception {
        // A syncmedia command brings the syncing screen to the front, showing the file name
        // without its extension, the album and the artist. Once the five announced bytes are sent
        // and the client closes, the main screen returns.
        try (TestApp.Client c = new TestApp.Client(host)) {
            c.ask("{\"command\":\"syncmedia\",\"artist\":\"Band\",\"album\":\"Record\",\"filename\":\"track.mp3\",\"size\":\"5\"}");
            TestApp.waitFor(host, () -> host.front() instanceof SyncingActivity);
            List<String> texts = AppHost.texts(host.front());
            assertTrue(texts.containsAll(List.of("Syncing iTunes", "Receiving", "track", "Record", "Band")));
            c.bytes("hello".getBytes());
        }
        TestApp.waitFor(host, () -> host.front() instanceof MainActivity);
    }

    /**
     * Presses the subscribe help button and idles three seconds of main looper time so the
     * subscription activity is started and in front before it is cast.
     */
    private SubscriptionActivity openSubscription() throws Exception {
        TestApp.press(host, InfoDisplayManager.HELP_BUTTONS.SUBSCRIBE_APP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return (SubscriptionActivity) host.front();
    }

    @Test
    public void subscriptionScreenShowsStatusAndPriceAndTheButtonStartsTheFlow() throws Exception {
        SubscriptionActivity screen = openSubscription();
        List<String> texts = AppHost.texts(screen);
        // With no product loaded, the price line repeats the fallback text on both sides of the
        // slash.
        assertTrue(texts.contains("❌ Not Subscribed"));
        assertTrue(texts.contains("No product details found/No product details found Subscription will auto renew, cancel anytime"));

        // a product that only a test defines; the wrapper finds it when it connects again
        BillingClient.PRODUCTS.add(new ProductDetails(host.app.getString(R.string.product_id), "$1.99", "P1M", "offer"));
        ((MyApplication) host.app).getBillingClientWrapper().onBillingServiceDisconnected();
        // Thirteen seconds of idle time let the reconnection run before the text is read; the line
        // then shows price/period, with P1M shown as month.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(AppHost.texts(screen).contains("$1.99/month Subscription will auto renew, cancel anytime"));

        // Pressing subscribe only starts the purchase flow; with no purchase added by the test,
        // the store stays unsubscribed.
        screen.findViewById(R.id.btnSubscribe).performClick();
        host.settle();
        assertFalse(new SubscriptionStore(host.app).isSubscribed());
    }

    @Test
    public void aPurchaseMadeByTheTestSubscribesAndIsAcknowledged() throws Exception {
        // A fresh launch starts out unsubscribed.
        assertFalse(((MyApplication) host.app).getBillingClientWrapper().isSubscribed());
        SubscriptionActivity screen = openSubscription();
        // TestApp.subscribe completes a purchase; afterwards the store reports subscribed and the
        // first purchase in the static list is acknowledged.
        TestApp.subscribe(host);
        assertTrue(new SubscriptionStore(host.app).isSubscribed());
        assertTrue(BillingClient.PURCHASES.get(0).isAcknowledged());
        // Further idling lets the screen show the subscribed status and disable the subscribe
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppHost.texts(screen).contains("✅ You are subscribed!"));
        assertFalse(screen.findViewById(R.id.btnSubscribe).isEnabled());
    }

    @Test
    public void serverStatusFollowsTheStatusBroadcasts() throws Exception {
        // one process, one Repository: clear the one an earlier test's application made
        Field instance = Repository.class.getDeclaredField("instance");
        // setAccessible lets the test write the field whatever its access, and clearing it makes
        // getInstance build a Repository bound to this test's application.
        instance.setAccessible(true);
        instance.set(null, null);
        Repository repository = Repository.getInstance(host.app);
        // Stopping the service and settling come first so the status starts at stopped; the
        // restart then has to move it to running, which is polled because it arrives later.
        host.app.stopService(new android.content.Intent(host.app, SyncService.class));
        host.settle();
        assertEquals("stopped", repository.getServerStatus().getValue());
        host.app.startService(new android.content.Intent(host.app, SyncService.class));
        TestApp.waitFor(host, () -> "running".equals(repository.getServerStatus().getValue()));
    }
}
