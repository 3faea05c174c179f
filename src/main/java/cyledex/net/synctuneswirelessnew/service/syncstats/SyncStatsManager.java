/*
 * Tracks media counts for sync progress. A scanner reports MediaStore totals through
 * updateSyncStats, which stores them on the handler's thread and broadcasts them under the three
 * keyed extras. Callers separately bump a live audio count for items still syncing.
 * getApproximateLiveNetAudio adds the two, and each new report resets the live count.
 */
package cyledex.net.synctuneswirelessnew.service.syncstats;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cyledex.net.synctuneswirelessnew.service.MediaScannerThread;

public class SyncStatsManager implements MediaScannerThread.SyncStatsListener {
    public static final String BROADCAST_ACTION_SYNCSTATS = "cyledex.net.synctuneswireless.SyncStatsBroadcast";
    final public static String KEY_SYNCSTATS_SONGCOUNT = "songcount";
    final public static String KEY_SYNCSTATS_VIDEOCOUNT = "videocount";
    final public static String KEY_SYNCSTATS_PLAYLISTCOUNT = "playlistcount";

    private Context c = null;
    private Handler mainHandler = null;
    private int medaistore_audio = 0;
    private int medaistore_videos = 0;
    private int medaistore_playlists = 0;

    private int syncing_audio = 0;
    private int syncing_videos = 0;
    private int syncing_playlists = 0;

    public SyncStatsManager(Context context, Handler mainHandlerArg) {
        if (context == null || mainHandlerArg == null)
            throw new IllegalArgumentException("Null arguments not acceptable");

        mainHandler = mainHandlerArg;
        c = context;
    }

    public void incrementLiveSyncingAudioCount() {
        this.syncing_audio++;
    }

    public void decrementLiveSyncingAudioCount() {
        this.syncing_audio--;
    }

    /**
     * Example: a report of 40 songs followed by three increments and one decrement gives 42 until
     * the next report arrives.
     */
    public int getApproximateLiveNetAudio() {
        return medaistore_audio + syncing_audio;
    }

    @Override
    public void updateSyncStats(final int audio, final int videos, final int playlists) {
        // The work is posted to the main handler, so the fields and the broadcast change on that
        // handler's thread some time after updateSyncStats returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                medaistore_audio = audio;
                medaistore_videos = videos;
                medaistore_playlists = playlists;

                // Zeroed because the fresh MediaStore total replaces the running estimate built
                // from increments.
                syncing_audio = 0;

                Intent broadcast = new Intent(BROADCAST_ACTION_SYNCSTATS);
                broadcast.putExtra(KEY_SYNCSTATS_SONGCOUNT, audio);
                broadcast.putExtra(KEY_SYNCSTATS_VIDEOCOUNT, videos);
                broadcast.putExtra(KEY_SYNCSTATS_PLAYLISTCOUNT, playlists);
                c.sendBroadcast(broadcast);
            }
        });
    }
}
