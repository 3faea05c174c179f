/*
 * Registers itself for SyncStatsManager's stats broadcast while it is started, and passes the
 * song, video and playlist counts on to its listeners.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.service.syncstats.SyncStatsManager;

/**
 * Hands the counts that SyncStatsManager broadcasts to its listeners, between start() and stop().
 */
public class SyncStatsBroadcastReceiver extends BroadcastReceiver {

    public interface SyncStatsReceiver {
        void syncStats(int audio, int video, int playlist);
    }

    /**
     * The same context is used to register and unregister, which pairs start() with stop().
     */
    private final Context context;
    private final List<SyncStatsReceiver> listeners = new ArrayList<>();

    public SyncStatsBroadcastReceiver(Context context) {
        this.context = context;
    }

    public void addListener(SyncStatsReceiver l) {
        // No duplicate check: a listener added twice is called twice for each broadcast.
        listeners.add(l);
    }

    public void removeListener(SyncStatsReceiver l) {
        listeners.remove(l);
    }

    public void start() {
        ContextCompat.registerReceiver(context, this,
                new IntentFilter(SyncStatsManager.BROADCAST_ACTION_SYNCSTATS), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void stop() {
        // Calling this without an earlier start(), or twice, makes unregisterReceiver throw
        // IllegalArgumentException.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // A missing count is read as 0.
        int audio = intent.getIntExtra(SyncStatsManager.KEY_SYNCSTATS_SONGCOUNT, 0);
        int video = intent.getIntExtra(SyncStatsManager.KEY_SYNCSTATS_VIDEOCOUNT, 0);
        int playlist = intent.getIntExtra(SyncStatsManager.KEY_SYNCSTATS_PLAYLISTCOUNT, 0);
        // Iterates over a copy so listeners can remove themselves during the callback.
        for (SyncStatsReceiver l : new ArrayList<>(listeners)) {
            l.syncStats(audio, video, playlist);
        }
    }
}
