/*
 * Runs the wireless sync protocol against the running SyncService through TestApp.Client, then
 * checks the files written, the MediaStore rows, the notification and the stored stats. Each test
 * launches the app with permissions granted and reads the sync folder from Settings, so paths in
 * assertions are that folder plus artist/album/file. A command that announces a size is followed
 * by exactly that many raw bytes through bytes, whose reply closes the transfer. ask reads a JSON
 * reply, while send only writes a command. Values that the service updates later are polled
 * through TestApp.waitFor.
 */
package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import cyledex.net.synctuneswirelessnew.common.AppStatPrefs;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.SubscriptionStore;
import cyledex.net.synctuneswirelessnew.host.AppHost;
import cyledex.net.synctuneswirelessnew.service.BinderInterface;

/** The sync protocol through the real SyncService and WirelessSyncServer, into the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * Announces five bytes, so each ask of this command must be followed by a bytes call carrying
     * exactly five bytes.
     */
    private static final String SONG = "{\"command\":\"syncmedia\",\"artist\":\"Band\",\"album\":\"Record\",\"filename\":\"track.mp3\",\"size\":\"5\"}";
    private static final String VERSION = "{\"command\":\"version\",\"number\":\"1\"}";

    private AppHost host;
    private String syncPath;

    @Before
    public void start() throws Exception {
        host = TestApp.host();
        host.grantPermissions();
        host.launch();
        syncPath = new Settings(host.app).getSyncPath() + "/";
    }

    @After
    public void stop() {
        host.shutdown();
    }

    /**
     * Counts the rows matching an optional selection; try-with-resources closes the cursor.
     */
    private int count(android.net.Uri uri, String where, String... args) {
        try (Cursor c = host.app.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Builds a check_and_refresh_existing command for the fixed Band/Record/track.mp3, inserting
     * size and dorefresh as strings.
     */
    private JSONObject check(TestApp.Client c, String size, String refresh) throws Exception {
        return c.ask("{\"command\":\"check_and_refresh_existing\",\"artist\":\"Band\",\"album\":\"Record\","
                + "\"filename\":\"track.mp3\",\"size\":\"" + size + "\",\"dorefresh\":\"" + refresh + "\"}");
    }

    @Test
    public void versionReplyCarriesAppAndDeviceInfo() throws Exception {
        try (TestApp.Client c = new TestApp.Client(host)) {
            JSONObject r = c.ask(VERSION);
            assertEquals("ok", r.getString("response"));
            // The version fields come from this build; synclocation is the sync folder with its
            // trailing slash, the same as syncPath.
            assertEquals("1.0", r.getString("versionname"));
            assertEquals("1", r.getString("versioncode"));
            assertEquals("cyledex.net.synctuneswirelessnew", r.getString("package"));
            assertEquals(new Settings(host.app).getUid(), r.getString("deviceid"));
            assertEquals("#3F51B5", r.getString("extra"));
            assertEquals(syncPath, r.getString("synclocation"));
        }
    }

    @Test
    public void mediaAndPlaylistLandInTheMediaStoreAndArtIsRefusedBeforeItsBytes() throws Exception {
        try (TestApp.Client c = new TestApp.Client(host)) {
            assertEquals("ok", c.ask(SONG).getString("response"));
            assertEquals("ok", c.bytes("hello".getBytes()).getString("response"));
            // sent again, it replaces its own row
            c.ask(SONG);
            c.bytes("hello".getBytes());
            // The playlist command names only a file, with no artist or album, so it lands
            // directly in the sync folder.
            assertEquals("ok", c.ask("{\"command\":\"syncplaylist\",\"filename\":\"Road Trip.m3u\",\"size\":\"3\"}").getString("response"));
            assertEquals("ok", c.bytes("#a\n".getBytes()).getString("response"));
            // a playlist whose name begins another's leaves that one be
            c.ask("{\"command\":\"syncplaylist\",\"filename\":\"Road.m3u\",\"size\":\"3\"}");
            c.bytes("#a\n".getBytes());
            // The art command announces three bytes, but its reply is already fail, so no bytes
            // follow.
            JSONObject art = c.ask("{\"command\":\"syncart\",\"artist\":\"Band\",\"album\":\"Record\",\"filename\":\"AlbumArt.jpg\",\"size\":\"3\"}");
            assertEquals("fail", art.getString("response"));
            // nothing of the art was sent, and the next command is still understood
            assertEquals("ok", c.ask(VERSION).getString("response"));
            // bye still gets an ok reply before the client closes.
            assertEquals("ok", c.ask("{\"command\":\"bye\"}").getString("response"));
        }
        // After the session the file holds the five bytes, the repeated song left one audio row
        // for its path, and both playlists have rows, Road Trip under its full name.
        assertEquals("hello", new String(Files.readAllBytes(new File(syncPath + "Band/Record/track.mp3").toPath())));
        assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));
        assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", syncPath + "Band/Record/track.mp3"));
        assertEquals(1, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_data = ?", syncPath + "Road Trip.m3u"));
        assertEquals(2, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null));
        // The sync count is awaited at 1 for this whole session, which sent the song twice; the
        // service's media count then matches the one audio row.
        TestApp.waitFor(host, () -> new AppStatPrefs(host.app).getAppSyncCount() == 1);
        assertEquals(1, host.service.getMediaCountInMediaStore());
    }

    @Test
    public void checkAndRefreshExistingComparesTheStoredFile() throws Exception {
        try (TestApp.Client c = new TestApp.Client(host)) {
            // Before any upload the file is reported missing. After it, size 5 gives exists,
            // dorefresh yes gives refreshed, size 6 gives sizemismatch, and a non-numeric size
            // fails with reason invalidsize instead of a status.
            assertEquals("doesnotexist", check(c, "5", "no").getString("status"));
            c.ask(SONG);
            c.bytes("hello".getBytes());
            assertEquals("exists", check(c, "5", "no").getString("status"));
            assertEquals("refreshed", check(c, "5", "yes").getString("status"));
            assertEquals("sizemismatch", check(c, "6", "no").getString("status"));
            assertEquals("invalidsize", check(c, "x", "no").getString("reason"));
        }
    }

    @Test
    public void deleteAndRemovePlaylistsTakeThemOutOfTheMediaStore() throws Exception {
        try (TestApp.Client c = new TestApp.Client(host)) {
            c.ask(SONG);
            c.bytes("hello".getBytes());
            c.ask("{\"command\":\"syncplaylist\",\"filename\":\"Mix.m3u\",\"size\":\"1\"}");
            c.bytes("#".getBytes());
            // Waiting for a media count of 1 makes sure the service has counted the song before it
            // is deleted.
            TestApp.waitFor(host, () -> host.service.getMediaCountInMediaStore() == 1);
            // delete and removeplaylists are written without reading replies; the version reply
            // after them is read before the MediaStore is checked.
            c.send("{\"command\":\"delete\",\"artist\":\"Band\",\"album\":\"Record\",\"filename\":\"track.mp3\"}");
            c.send("{\"command\":\"removeplaylists\"}");
            assertEquals("ok", c.ask(VERSION).getString("response"));
        }
        // The audio row and the playlist row are both gone, and the file is removed from disk.
        assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));
        assertEquals(0, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null));
        assertFalse(new File(syncPath + "Band/Record/track.mp3").exists());
        TestApp.waitFor(host, () -> host.service.getMediaCountInMediaStore() == 0);
    }

    @Test
    public void withWifiTheAnnouncerTellsThisMachineWhereToConnect() throws Exception {
        // Listening on loopback port 4446 before Wi-Fi is reported lets the test catch the
        // announcement datagram; the ten-second timeout makes receive throw instead of hanging if
        // none arrives.
        try (DatagramSocket listener = new DatagramSocket(4446, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10000);
            host.wifi("127.0.0.1", "home");
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            listener.receive(p);
            // The datagram is one JSON object with this machine's address, the configured port and
            // the package name.
            JSONObject announced = new JSONObject(new String(p.getData(), 0, p.getLength()));
            assertEquals("127.0.0.1", announced.getString("ip"));
            assertEquals(new Settings(host.app).port(), announced.getInt("port"));
            assertEquals(host.app.getPackageName(), announced.getString("package"));
        }
    }

    @Test
    public void invalidSizeIsRefused() throws Exception {
        try (TestApp.Client c = new TestApp.Client(host)) {
            // Swapping the size to -5 fails the command at once with reason invalidsize.
            JSONObject r = c.ask(SONG.replace("\"5\"", "\"-5\""));
            assertEquals("fail", r.getString("response"));
            assertEquals("invalidsize", r.getString("reason"));
        }
    }

    @Test
    public void aCommandMissingAFieldEndsOnlyItsConnection() throws Exception {
        try (TestApp.Client c = new TestApp.Client(host)) {
            c.socket.setSoTimeout(10000);
            // A delete with no artist, album or filename makes the server close this connection,
            // so readLine returns null within the timeout; a new connection afterwards still gets
            // an ok reply.
            c.send("{\"command\":\"delete\"}");
            assertNull(c.in.readLine());
        }
        try (TestApp.Client c = new TestApp.Client(host)) {
            c.socket.setSoTimeout(10000);
            assertEquals("ok", c.ask(VERSION).getString("response"));
        }
    }

    @Test
    public void aNonSubscriberPastOneHundredItemsIsRefusedAndASubscriberIsNot() throws Exception {
        ContentValues v = new ContentValues();
        // Inserting 101 rows under the sync folder and requesting stats raises the service's count
        // past the limit, so the next song is refused with a reason naming 101 items.
        for (int i = 0; i < 101; i++) {
            v.put(MediaStore.Audio.Media.DATA, syncPath + "A/B/" + i + ".mp3");
            host.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        host.service.requestSyncStats();
        TestApp.waitFor(host, () -> host.service.getMediaCountInMediaStore() == 101);
        try (TestApp.Client c = new TestApp.Client(host)) {
            JSONObject r = c.ask(SONG);
            assertEquals("fail", r.getString("response"));
            assertTrue(r.getString("reason").contains("101 items"));
            // Marking the store subscribed takes effect on the same connection: the next song is
            // accepted and its bytes complete.
            new SubscriptionStore(host.app).setSubscribedStatus(true);
            assertEquals("ok", c.ask(SONG).getString("response"));
            assertEquals("ok", c.bytes("hello".getBytes()).getString("response"));
        }
    }

    @Test
    public void notificationFollowsReceivingAndReady() throws Exception {
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        try (TestApp.Client c = new TestApp.Client(host)) {
            c.ask(SONG);
            // While the transfer is open, notification 1 names the file being received; after the
            // bytes and the close it goes back to the waiting text with the port.
            TestApp.waitFor(host, () -> text(nm).equals("Receiving from Windows/macOS media file Band/Record/track.mp3"));
            c.bytes("hello".getBytes());
        }
        TestApp.waitFor(host, () -> text(nm).startsWith("Waiting for SyncTunes on Windows/macOS to sync on port "));
    }

    /**
     * Reads the text of notification id 1, or an empty string when none is posted, so waitFor can
     * poll before the notification exists.
     */
    private static String text(NotificationManager nm) {
        android.app.Notification n = shadowOf(nm).getNotification(1);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void boundClientsReachTheScanner() throws Exception {
        // onBind with a null intent still returns the binder, whose service interface is called
        // directly; each call returns true, and the stats request brings the count to the one
        // inserted row.
        BinderInterface.SyncServiceInterface bound =
                ((BinderInterface.SyncServiceBinder) host.service.onBind(null)).getService();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, syncPath + "A/B/song.mp3");
        host.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        assertTrue(bound.rescanExistingMedia());
        assertTrue(bound.removeAllRedundantMedia());
        assertTrue(bound.requestSyncStats());
        TestApp.waitFor(host, () -> host.service.getMediaCountInMediaStore() == 1);
    }

    @Test
    public void aBusyPortFailsTheStartAndTheServiceStops() throws Exception {
        // The launched host is shut down first so that only the second host tries the port the
        // test now holds; its service stops after the failed start, and again.service goes back to
        // null.
        host.shutdown();
        try (ServerSocket busy = new ServerSocket(new Settings(host.app).port())) {
            AppHost again = new AppHost();
            again.launch();
            TestApp.waitFor(again, () -> again.service == null);
            again.shutdown();
        }
    }
}
