/*
 * Singleton receiver that turns server status broadcasts with action cyledex.net.syncwifiservice
 * into a LiveData string that observers can watch. The first getInstance(Context) call stores that
 * context and registers the receiver. Later calls, and the no-argument getInstance, return that
 * same object; the no-argument form returns null if none has been created yet. onReceive reads the
 * integer "status" extra as an index into the WirelessSyncServer.SyncServerListener.Status
 * constants and posts either "running" or "stopped".
 */
package cyledex.net.synctuneswirelessnew.repo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;

public class Repository extends BroadcastReceiver {
    /**
     * Created once by getInstance(Context), so the receiver is registered only once per process.
     */
    private static Repository instance = null;
    private MutableLiveData<String> serverStatus = new MutableLiveData<>();
    private Context applicationContext;

    private Repository(Context ctx) {
        applicationContext = ctx;
        ContextCompat.registerReceiver(
                ctx,
                this,
                new IntentFilter("cyledex.net.syncwifiservice"),
                ContextCompat.RECEIVER_EXPORTED
        );
    }

    /**
     * The context passed on the first call is the one kept and registered against; contexts passed
     * later are ignored.
     */
    public static Repository getInstance(Context ctx) {
        if (instance == null) {
            instance = new Repository(ctx);
        }

        return instance;
    }

    public static Repository getInstance() {
        return instance;
    }

    public LiveData<String> getServerStatus() {
        return serverStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        WirelessSyncServer.SyncServerListener.Status status = WirelessSyncServer.SyncServerListener.Status.UNKNOWN;

        if (b != null && b.containsKey("status")) {
            int stat = b.getInt("status");
            String param = b.getString("param");
            WirelessSyncServer.SyncServerListener.Status[] values = WirelessSyncServer.SyncServerListener.Status.values();
            // An index outside the constants array, such as -1 or values.length, drops the
            // broadcast and leaves the status unchanged.
            if (stat < 0 || stat >= values.length) {
                return;
            }
            status = values[stat];
            // postValue hands the value to the main thread, so an observer may see only the latest
            // of several quick updates; statuses other than these three leave the last posted
            // value in place.
            if (status == WirelessSyncServer.SyncServerListener.Status.READY) {
                serverStatus.postValue("running");
            } else if (
                    status == WirelessSyncServer.SyncServerListener.Status.FAILSTART ||
                            status == WirelessSyncServer.SyncServerListener.Status.STOPPED
            ) {
                serverStatus.postValue("stopped");
            }
        }
    }
}
