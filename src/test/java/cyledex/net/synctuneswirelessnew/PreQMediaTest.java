/*
 * Runs the pre-Q path end to end without the service. GenericMediaHandler writes files to disk,
 * and each RECEIVED or REMOVED SyncEvent goes to MediaUpdater, with CONN_CLOSED ending a
 * connection. MediaScannerThread runs on its own looper: the tests queue scan messages on its
 * handler and wait for the counts its stats listener posts to a blocking queue. They then read the
 * MediaStore and the synced-files database directly. Each test gets a new scanner, started in
 * @Before and quit in @After.
 */
package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cyledex.net.synctuneswirelessnew.host.AppHost;
import cyledex.net.synctuneswirelessnew.service.MediaScannerThread;
import cyledex.net.synctuneswirelessnew.service.MediaScannerThread.ScanMessage.ScanType;
import cyledex.net.synctuneswirelessnew.service.MediaUpdater;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.Status;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.SyncEvent;
import cyledex.net.synctuneswirelessnew.service.db.SyncedFilesSQLDBManager;
import cyledex.net.synctuneswirelessnew.service.mediastore.GenericMediaHandler;

/**
 * Below Q: files on disk under the sync path, a connection's events batched by MediaUpdater and
 * carried into the MediaStore and the synced-files database by MediaScannerThread.
 */
@RunWith(RobolectricTestRunner.class)
public class PreQMediaTest {
    private Application app;
    private String syncPath;
    private MediaScannerThread scanner;
    private MediaUpdater updater;
    private final BlockingQueue<int[]> stats = new LinkedBlockingQueue<>();

    @Before
    public void start() {
        // AppHost is built only for its setup: it registers the media provider and gives the
        // storage real space figures for the handler's free-space check.
        app = new AppHost().app;
        // The trailing slash keeps the paths built by the handler and the "%" pattern in tracked()
        // consistent.
        syncPath = Environment.getExternalStorageDirectory() + "/synctunes/";
        scanner = new MediaScannerThread(app);
        scanner.setSyncDir(syncPath);
        // The listener runs on the scanner's thread; the LinkedBlockingQueue passes each triple of
        // counts to the test thread.
        scanner.addStatsListener((audio, video, playlists) -> stats.add(new int[]{audio, video, playlists}));
        scanner.start();
        updater = new MediaUpdater(app, scanner);
    }

    @After
    public void stop() throws Exception {
        // quitSafely lets messages already queued run before the looper ends, and join waits so
        // that no scanner thread outlives its test.
        scanner.getHandler().getLooper().quitSafely();
        scanner.join();
    }

    private String receive(String root, String name, String artist, String album, String content) {
        // A new handler is made for each file, and root lets a file go outside syncPath, as the
        // old folder does. canReceive must pass first because it creates the folder. The size goes
        // as a decimal string, so "abc" gives "3".
        GenericMediaHandler handler = new GenericMediaHandler(root, "synctunes", new AllowAll());
        assertTrue(handler.canReceive(name, artist, album, Integer.toString(content.length()), "media"));
        String path = handler.receiveMedia(new ByteArrayInputStream(content.getBytes()), name, artist, album, content.length());
        updater.onSyncEvent(new SyncEvent(this, Status.RECEIVED, path));
        return path;
    }

    /** Sends the scan, then asks for the counts, which come once the scan is done. */
    private int[] scan(ScanType... types) throws Exception {
        // Each message's what is the scan type's value, and each carries the sync folder in its
        // bundle.
        for (ScanType t : types) {
            Message m = scanner.getHandler().obtainMessage(t.getValue());
            Bundle b = new Bundle();
            b.putString(MediaScannerThread.ScanMessage.KEY_SCAN_SYNCDIR, syncPath);
            m.setData(b);
            scanner.getHandler().sendMessage(m);
        }
        // Waits up to 10 seconds for one set of counts; a null result fails the test.
        int[] counts = stats.poll(10, TimeUnit.SECONDS);
        assertNotNull(counts);
        return counts;
    }

    private List<String> tracked(String op) {
        SyncedFilesSQLDBManager db = new SyncedFilesSQLDBManager(app);
        db.init();
        // With the pattern syncPath + "%", "LIKE" gives the tracked paths under the sync folder
        // and "NOT LIKE" gives the rest.
        List<String> paths = db.getMatchingPaths(op, syncPath + "%");
        db.free();
        return paths;
    }

    @Test
    public void aConnectionsFilesLandInTheMediaStoreAndRedundantOnesAreRemoved() throws Exception {
        // One song and one playlist go inside the sync folder, and one file goes into a separate
        // old folder.
        String song = receive(syncPath, "song.mp3", "Band", "Record", "abc");
        receive(syncPath, "Mix.m3u", null, null, "#EXTM3U\n" + song + "\n");
        String old = receive(Environment.getExternalStorageDirectory() + "/oldsync/", "old.mp3", "A", "B", "xy");
        updater.onSyncEvent(new SyncEvent(this, Status.CONN_CLOSED));
        // The counts are audio, video and playlists: one song and Mix. The old file is not
        // counted, and only the two files under syncPath are tracked.
        assertArrayEquals(new int[]{1, 0, 1}, scan(ScanType.SCAN_PUBLISH_STATS));
        assertEquals(2, tracked("LIKE").size());
        // The song's MediaStore row is looked up by its file path in the _data column.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"artist", "album", "title"}, "_data = ?", new String[]{song}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Band/Record/song.mp3", c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2));
        }

        // The asserts after this scan show that tracked files outside the sync folder are deleted
        // and dropped from the database, while the song stays.
        scan(ScanType.SCAN_ALL_REDUNDANT, ScanType.SCAN_PUBLISH_STATS);
        assertEquals(List.of(), tracked("NOT LIKE"));
        assertFalse(new File(old).exists());
        assertTrue(new File(song).exists());

        GenericMediaHandler handler = new GenericMediaHandler(syncPath, "synctunes", new AllowAll());
        // The handler returns the path it deleted, and that path becomes the REMOVED event;
        // deletePlaylists returns Mix.m3u's path.
        updater.onSyncEvent(new SyncEvent(this, Status.REMOVED, handler.deleteMedia("song.mp3", "Band", "Record")));
        for (String playlist : handler.deletePlaylists()) {
            updater.onSyncEvent(new SyncEvent(this, Status.REMOVED, playlist));
        }
        updater.onSyncEvent(new SyncEvent(this, Status.CONN_CLOSED));
        assertArrayEquals(new int[]{0, 0, 0}, scan(ScanType.SCAN_PUBLISH_STATS));
        assertEquals(List.of(), tracked("LIKE"));
    }

    @Test
    public void aFileRemovedAndReceivedAgainInOneConnectionStays() throws Exception {
        // The first connection ends with the song tracked. In the second, the song is removed and
        // then received again, so it must end up counted and tracked exactly once.
        String song = receive(syncPath, "song.mp3", "Band", "Record", "abc");
        updater.onSyncEvent(new SyncEvent(this, Status.CONN_CLOSED));
        GenericMediaHandler handler = new GenericMediaHandler(syncPath, "synctunes", new AllowAll());
        updater.onSyncEvent(new SyncEvent(this, Status.REMOVED, handler.deleteMedia("song.mp3", "Band", "Record")));
        receive(syncPath, "song.mp3", "Band", "Record", "abc");
        updater.onSyncEvent(new SyncEvent(this, Status.CONN_CLOSED));
        assertArrayEquals(new int[]{1, 0, 0}, scan(ScanType.SCAN_PUBLISH_STATS));
        assertEquals(List.of(song), tracked("LIKE"));
    }

    @Test
    public void aPlaylistThatCannotBeReadTakesNoEntriesOfThePlaylistBefore() throws Exception {
        String song = receive(syncPath, "song.mp3", "Band", "Record", "abc");
        receive(syncPath, "Mix.m3u", null, null, "#EXTM3U\n" + song + "\n");
        // A directory named like a playlist cannot be read as one. The counts stay at one song and
        // one playlist, so Mix keeps its entries.
        assertTrue(new File(syncPath + "Unreadable.m3u").mkdirs());
        updater.onSyncEvent(new SyncEvent(this, Status.RECEIVED, syncPath + "Unreadable.m3u"));
        updater.onSyncEvent(new SyncEvent(this, Status.CONN_CLOSED));
        assertArrayEquals(new int[]{1, 0, 1}, scan(ScanType.SCAN_PUBLISH_STATS));
    }

    /**
     * This allowance always allows more syncing, so canReceive depends only on the size, the path
     * and the free space.
     */
    static final class AllowAll implements cyledex.net.synctuneswirelessnew.service.subscription.ISubscriptionAllowance {
        public boolean canSyncMore() {
            return true;
        }

        public String reason() {
            return "";
        }
    }
}
