/*
 * Registers for the system's connectivity-change broadcast while started. On each change it reads
 * the current Wi-Fi state and calls either wifiConnected, with address and SSID, or
 * wifiDisconnected on every listener.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners the Wi-Fi state on each of the system's connectivity changes, between
 * start() and stop().
 */
public class WifiConnectionReporter extends BroadcastReceiver {

    public interface WifiConnectionListener {
        void wifiConnected(String ip, String ssid);

        void wifiDisconnected();
    }

    private final Context context;
    private final List<WifiConnectionListener> listeners = new ArrayList<>();

    public WifiConnectionReporter(Context context) {
        this.context = context;
    }

    public void addListener(WifiConnectionListener l) {
        listeners.add(l);
    }

    public void removeListener(WifiConnectionListener l) {
        listeners.remove(l);
    }

    public void start() {
        ContextCompat.registerReceiver(context, this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    public void stop() {
        // Must follow a start(); unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // The state is read from the system when the broadcast arrives, not from the intent, so
        // every listener sees the same state.
        boolean connected = Utils.isWifiConnected(c);
        WifiInfo wi = Utils.getWifiInfo(c);
        for (WifiConnectionListener l : new ArrayList<>(listeners)) {
            if (connected) {
                // A missing WifiInfo gives an empty SSID rather than null.
                l.wifiConnected(Utils.getWifiIp(c), wi != null ? wi.getSSID() : "");
            } else {
                l.wifiDisconnected();
            }
        }
    }
}
