package cyledex.net.synctuneswirelessnew.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cyledex.net.synctuneswirelessnew.R;

/**
 * The app's start under Robolectric, its host here (README); not part of the test run. Wi-Fi
 * reports this machine, the announcer is pointed at it, the permissions are granted as a user
 * would, and the app is launched from its launcher. It then serves the sync protocol on 127.0.0.1
 * at the configured port for -Dseconds (default 60), printing the front screen when it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        AppHost host = new AppHost();
        host.app.getSharedPreferences(host.app.getString(R.string.prefname), Context.MODE_PRIVATE).edit()
                .putString("multicast_address", "127.0.0.1").commit();
        host.wifi("127.0.0.1", "this machine");
        host.grantPermissions();
        host.launch();
        String shown = "";
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.settle();
            Activity front = host.front();
            String now = front == null ? "(no screen)" : front.getClass().getSimpleName() + "\n  " + String.join("\n  ", AppHost.texts(front));
            if (!now.equals(shown)) {
                System.out.println("=== " + now);
                shown = now;
            }
            Thread.sleep(100);
        }
        host.shutdown();
    }
}
