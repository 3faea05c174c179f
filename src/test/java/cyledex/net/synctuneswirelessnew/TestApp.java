package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.host.AppHost;
import cyledex.net.synctuneswirelessnew.service.SyncService;

/** A host for one test: a free port on this machine, and the announcer pointed at it. */
final class TestApp {
    static AppHost host() throws Exception {
        // to the app each test is a new process: no sync event seen yet
        Field lastSyncEvent = SyncService.class.getDeclaredField("lastSyncEvent");
        lastSyncEvent.setAccessible(true);
        lastSyncEvent.set(null, null);
        AppHost host = new AppHost();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        host.app.getSharedPreferences(host.app.getString(R.string.prefname), Context.MODE_PRIVATE).edit()
                .putString("port", Integer.toString(port))
                .putString("multicast_address", "127.0.0.1").commit();
        return host;
    }

    /** Runs the main looper, as time passes, until the condition holds (at most 10 s). */
    static void waitFor(AppHost host, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        host.settle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            host.settle();
        }
    }

    /** The desktop client's side of the protocol, on 127.0.0.1. */
    static final class Client implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;

        /** Connects as the desktop client does, once the server thread listens (at most 10 s). */
        Client(AppHost host) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            Socket s = null;
            while (s == null) {
                try {
                    s = new Socket("127.0.0.1", new Settings(host.app).port());
                } catch (ConnectException e) {
                    assertTrue("server not listening", System.currentTimeMillis() < end);
                    Thread.sleep(20);
                }
            }
            socket = s;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
        }

        void send(String json) throws Exception {
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        JSONObject ask(String json) throws Exception {
            send(json);
            return new JSONObject(in.readLine());
        }

        JSONObject bytes(byte[] data) throws Exception {
            out.write(data);
            out.flush();
            return new JSONObject(in.readLine());
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /** Taps the view carrying tag (a help button carries its HELP_BUTTONS value) on the front screen. */
    static void press(AppHost host, Object tag) throws Exception {
        AppHost.texts(host.front());
        find(host.front().getWindow().getDecorView(), tag).performClick();
        host.settle();
    }

    private static View find(View v, Object tag) {
        if (tag.equals(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A purchase as only a test may make one; the wrapper finds it at its next check, 10 s on. */
    static void subscribe(AppHost host) throws Exception {
        BillingClient.PURCHASES.add(new Purchase("order-1", "token-1", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
    }
}
