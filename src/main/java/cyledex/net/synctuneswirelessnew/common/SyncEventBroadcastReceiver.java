/*
 * Rebuilds each broadcast's status ordinal and param into a SyncEvent and passes it to every
 * listener.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener;

/**
 * Turns the sync service's status broadcasts (status ordinal + param) back into SyncEvents for
 * its listeners; an unknown ordinal is dropped.
 */
public class SyncEventBroadcastReceiver extends BroadcastReceiver {

    private final List<SyncServerListener> listeners = new ArrayList<>();

    public void addListener(SyncServerListener l) {
        // Duplicates are skipped, so each listener gets each event only once.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1, which the range check rejects like any other unknown
        // ordinal.
        int ordinal = intent.getIntExtra("status", -1);
        SyncServerListener.Status[] statuses = SyncServerListener.Status.values();
        if (ordinal < 0 || ordinal >= statuses.length) {
            return;
        }
        String param = intent.getStringExtra("param");
        // A missing param becomes an empty string, so listeners never get null.
        SyncServerListener.SyncEvent event = new SyncServerListener.SyncEvent(this, statuses[ordinal],
                param != null ? param : "");
        // Iterates over a copy so a listener may add or remove listeners while an event is being
        // handed out.
        for (SyncServerListener l : new ArrayList<>(listeners)) {
            l.onSyncEvent(event);
        }
    }
}
