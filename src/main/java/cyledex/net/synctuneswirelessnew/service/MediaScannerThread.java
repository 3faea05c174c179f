/*
 * Background thread with its own Looper that handles one request at a time. Each request is a
 * message sent to its Handler, whose what is a ScanType value and whose Bundle carries a file list
 * or a directory. New or removed media and playlists update both the MediaStore, through
 * MediaScanner, and the SyncedFilesDBManager record of synced paths. Whole-folder requests rescan
 * recorded files inside the sync folder or purge recorded files outside it, and the stats request
 * counts rows and reports them to listeners. A stats listener and a sync directory must be set
 * before start(), and the database is freed once the looper stops.
 */
package cyledex.net.synctuneswirelessnew.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.db.SyncedFilesDBManager;
import cyledex.net.synctuneswirelessnew.service.db.SyncedFilesSQLDBManager;

public class MediaScannerThread extends Thread {
    static public class ScanMessage {
        public static final String KEY_MEDIAFILES = "mediafiles";
        public static final String KEY_PLAYLISTS = "playlistfiles";
        public static final String KEY_SCAN_SYNCDIR = "scanDir";

        /**
         * Messages are matched by comparing msg.what with getValue(), not with ordinal(), so these
         * numbers are the ones senders must use and they must stay distinct.
         */
        static public enum ScanType {
            SCAN_NEW_MEDIAFILES(10),
            SCAN_REMOVED_MEDIAFILES(11),
            SCAN_NEW_PLAYLISTS(12),
            SCAN_REMOVED_PLAYLISTS(16),
            SCAN_ALL_EXISTING(13),
            SCAN_ALL_REDUNDANT(14),
            SCAN_PUBLISH_STATS(15),;

            private final int value;

            ScanType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public ScanMessage(ScanType key, String directoryToScan) {
        }
    }

    /**
     * Called on the scanner thread with the counts of audio rows, video rows and playlists under
     * the folder.
     */
    public interface SyncStatsListener {
        public void updateSyncStats(int syncitems, int syncvideos, int playlists);
    }

    /**
     * Volatile because run() writes it on the scanner thread while getHandler() polls it from the
     * caller's thread.
     */
    private volatile Handler mHandler = null;

    private Context context = null;
    private boolean stop = false;
    private List<SyncStatsListener> syncStatsListenerslisteners = new ArrayList<SyncStatsListener>();
    private String syncDir = null;
    private MediaScanner mediaScanner = null;
    private SyncedFilesDBManager syncedFilesDB = null;

    public MediaScannerThread(Context c) {
        context = c;
        mediaScanner = new MediaScanner(context);
        syncedFilesDB = new SyncedFilesSQLDBManager(context);
        // The database is opened on the constructing thread and freed on the scanner thread when
        // run() ends.
        syncedFilesDB.init();
        setName("MediaScannerThread");
    }

    /**
     * Null before start(). Once started, it waits until run() has created the handler on this
     * thread, so that a message sent right after start() is not lost.
     */
    public Handler getHandler() {
        while (mHandler == null && isAlive()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, so getHandler can still return null.
                break;
            }
        }
        return mHandler;
    }

    /**
     * The list is read in run() and on every stats message, so add listeners before start().
     */
    public void addStatsListener(SyncStatsListener l) {
        syncStatsListenerslisteners.add(l);
    }

    public void removeStatsListener(SyncStatsListener l) {
        syncStatsListenerslisteners.remove(l);
    }

    public void setSyncDir(String dir) {
        syncDir = dir;
    }

    private void collectAndPublishStats(String syncDir) {
        int synciteams = 0;
        int syncvideos = 0;
        int playlists = 0;
        synciteams = mediaScanner.countSyncedAudio(syncDir);
        syncvideos = mediaScanner.countSyncedVideo(syncDir);
        playlists = mediaScanner.countPlaylists(syncDir);
        for (SyncStatsListener l : syncStatsListenerslisteners) {
            l.updateSyncStats(synciteams, syncvideos, playlists);
        }
    }

    private void removeAllMediaOutsideFolder(String rootdir) {
        String syncPath = Utils.appendSlashIfNeeded(rootdir);
        // "/sdcard/Sync" becomes the pattern "/sdcard/Sync/%", and NOT LIKE selects every recorded
        // path outside that folder.
        List<String> paths = syncedFilesDB.getMatchingPaths("NOT LIKE", String.format("%s%%", syncPath));

        if (paths == null || paths.size() == 0) {
            return;
        }

        for (String file : paths) {
            // The suffix test has no dot, so any path ending in "m3u" counts as a playlist; its
            // row is removed only if it was stored with this full path as DATA.
            if (file.endsWith("m3u")) {
                mediaScanner.deletePlaylistByPath(file);
            } else {
                removeMediaFromAndroidMediaStore(file);
            }
            //delete
            new File(file).delete();
        }

        // The record is dropped for every listed path, including ones whose file could not be
        // deleted.
        syncedFilesDB.removePaths(paths);
    }

    private void scanAllMediaInFolder(String rootdir) {
        String syncPath = String.format("%s%%", Utils.appendSlashIfNeeded(rootdir));
        List<String> paths = syncedFilesDB.getMatchingPaths("LIKE", syncPath);

        if (paths == null || paths.size() == 0) {
            return;
        }

        List<String> playlistFiles = new ArrayList<String>();
        // Files that no longer exist are skipped but stay recorded in the database.
        for (String file : paths) {
            if (!(new File(file).exists())) {
                continue;
            }

            //scan files
            if (file.endsWith("m3u")) {
                playlistFiles.add(file);
            } else {
                addMediaToAndroidMediaStore(file, true);
            }
        }

        //process playlistfiles
        if (playlistFiles.size() > 0) {
            mediaScanner.processPlaylists(playlistFiles);
        }
    }

    //Returns the ID of the inserted row, or -1 when no insert was attempted.
    private long addMediaToAndroidMediaStore(String file, boolean writeStatsToDb) {
        long val = -1;

        // The audio and video checks are separate; a file already in the matching table is left
        // alone and the result stays -1.
        if (Utils.getMimeType(file).contains("audio/")) {
            if (!mediaScanner.containsSong(file)) {
                mediaScanner.deleteFile(file);
                val = mediaScanner.insertSong(file, "", "", "");
            }
        }

        if (Utils.getMimeType(file).contains("video/")) {
            if (!mediaScanner.containsVideo(file)) {
                mediaScanner.deleteFile(file);
                val = mediaScanner.insertVideo(file, "", "", "");
            }
        }

        return val;
    }

    /**
     * Returns the number of rows deleted, or -1 when the MIME type is neither audio nor video.
     */
    private long removeMediaFromAndroidMediaStore(String file) {
        int rowsDeleted = -1;

        if (Utils.getMimeType(file).contains("audio/")) {
            rowsDeleted = mediaScanner.deleteSong(file);
        }
        if (Utils.getMimeType(file).contains("video/")) {
            rowsDeleted = mediaScanner.deleteVideo(file);
        }

        return rowsDeleted;
    }

    private void processRemovedPlaylists(List<String> files) {
        for (String file : files) {
            // The playlist is deleted by name, so every MediaStore playlist sharing that name
            // goes, not only the one made from this file.
            String playlistName = Utils.getFileNameFromPath(file, true);
            mediaScanner.deletePlaylistByName(playlistName);
        }
        syncedFilesDB.removePaths(files);
    }

    private void processNewPlaylists(List<String> files) {
        mediaScanner.processPlaylists(files);
        // Paths are recorded after processing, including files that yielded no playlist.
        syncedFilesDB.addPaths(files);
    }

    private void processRemovedMedia(List<String> files) {
        for (String file : files) {
            removeMediaFromAndroidMediaStore(file);
        }
        syncedFilesDB.removePaths(files);
    }

    private void processNewMedia(List<String> files) {
        for (String file : files) {
            addMediaToAndroidMediaStore(file, true);
        }
        // Every listed path is recorded, including files skipped because they were already present
        // or were neither audio nor video.
        syncedFilesDB.addPaths(files);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void run() {
        // Throwing here ends the thread before a handler exists, so getHandler() then returns
        // null.
        if (syncStatsListenerslisteners.isEmpty() || syncDir == null) {
            throw new RuntimeException("Invalid statsListner or syncDir");
        }

        Looper.prepare();
        // The handler is bound to this thread's looper, so all message work runs here one message
        // at a time; a message with an unknown what, or without its list, does nothing.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                if (msg.what == ScanMessage.ScanType.SCAN_NEW_MEDIAFILES.getValue()) {
                    ArrayList<String> mediafiles = b.getStringArrayList(ScanMessage.KEY_MEDIAFILES);
                    if (mediafiles != null) {
                        processNewMedia(mediafiles);
                    }
                } else if (msg.what == ScanMessage.ScanType.SCAN_REMOVED_MEDIAFILES.getValue()) {
                    ArrayList<String> mediafiles = b.getStringArrayList(ScanMessage.KEY_MEDIAFILES);
                    if (mediafiles != null) {
                        processRemovedMedia(mediafiles);
                    }
                } else if (msg.what == ScanMessage.ScanType.SCAN_REMOVED_PLAYLISTS.getValue()) {
                    ArrayList<String> playlistfiles = b.getStringArrayList(ScanMessage.KEY_PLAYLISTS);
                    if (playlistfiles != null) {
                        processRemovedPlaylists(playlistfiles);
                    }
                } else if (msg.what == ScanMessage.ScanType.SCAN_NEW_PLAYLISTS.getValue()) {
                    ArrayList<String> playlistfiles = b.getStringArrayList(ScanMessage.KEY_PLAYLISTS);
                    if (playlistfiles != null) {
                        processNewPlaylists(playlistfiles);
                    }
                } else if (msg.what == ScanMessage.ScanType.SCAN_ALL_EXISTING.getValue()) {
                    String directory = b.getString(ScanMessage.KEY_SCAN_SYNCDIR);
                    scanAllMediaInFolder(directory);
                } else if (msg.what == ScanMessage.ScanType.SCAN_ALL_REDUNDANT.getValue()) {
                    String directory = b.getString(ScanMessage.KEY_SCAN_SYNCDIR);
                    removeAllMediaOutsideFolder(directory);
                } else if (msg.what == ScanMessage.ScanType.SCAN_PUBLISH_STATS.getValue()) {
                    String directory = b.getString(ScanMessage.KEY_SCAN_SYNCDIR);
                    collectAndPublishStats(directory);
                }
            }
        };

        // Blocks until the looper is quit; only then is the database freed.
        Looper.loop();
        syncedFilesDB.free();
    }
}
