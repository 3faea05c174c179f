/*
 * Checks the helpers in Utils, the refusal reasons of GenericMediaHandler, and how
 * SyncEventBroadcastReceiver turns status intents back into listener events. The helper tests pair
 * each input with its expected output. The handler test flips a captured boolean so the same
 * allowance first refuses and then allows, and reads getLastError after each canReceive to see
 * which check failed.
 */
package cyledex.net.synctuneswirelessnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.SyncEventBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.host.AppHost;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.Status;
import cyledex.net.synctuneswirelessnew.service.mediastore.GenericMediaHandler;
import cyledex.net.synctuneswirelessnew.service.subscription.ISubscriptionAllowance;

/** The rules the jobs rest on: names, paths, sizes, JSON, types, periods, refusals, broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void namesAndPaths() {
        // Path separators and characters such as ? and : become underscores, a bare .. collapses
        // to one underscore, and null comes back as null.
        assertEquals("AC_DC", Utils.makeValidFileOrDirname("AC/DC"));
        assertEquals("What_ Why_", Utils.makeValidFileOrDirname("What? Why:"));
        assertEquals("_", Utils.makeValidFileOrDirname(".."));
        assertNull(Utils.makeValidFileOrDirname(null));
        // As called here, the components come back nearest first: the file name without its
        // extension, then the album folder, then the artist folder; a path with only two parts
        // gives null.
        assertArrayEquals(new String[]{"track", "Record", "Band"},
                Utils.getLastThreeComponentsFromPath("/sdcard/sync/Band/Record/track.mp3", true));
        assertNull(Utils.getLastThreeComponentsFromPath("Record/track.mp3", true));
        // Only the last extension is removed, so Road.Trip.m3u keeps its inner dot.
        assertEquals("Road.Trip", Utils.getFileNameFromPath("/s/Road.Trip.m3u", true));
        // A trailing slash on the first part is not doubled when the second is joined.
        assertEquals("/a/b", Utils.pathCombine("/a", "b"));
        assertEquals("/a/b", Utils.pathCombine("/a/", "b"));
    }

    @Test
    public void sizesJsonTypesAndPeriods() throws Exception {
        // Only a plain positive decimal is accepted; zero, negatives and unit suffixes all give
        // -1.
        assertEquals(12, Utils.validFilesize("12"));
        assertEquals(-1, Utils.validFilesize("0"));
        assertEquals(-1, Utils.validFilesize("-4"));
        assertEquals(-1, Utils.validFilesize("12kb"));
        // Values in the parsed object stay strings; truncated input and a top-level array both
        // throw JSONException.
        assertEquals("5", Utils.parseJson("{\"size\":\"5\"}").get("size"));
        assertThrows(JSONException.class, () -> Utils.parseJson("{\"size\":"));
        assertThrows(JSONException.class, () -> Utils.parseJson("[1]"));
        // The extension match ignores case, and a name with no extension falls back to
        // application/octet-stream.
        assertEquals("audio/mpeg", Utils.getMimeType("/a/Song.MP3"));
        assertTrue(Utils.getMimeType("a.m4a").startsWith("audio/"));
        assertEquals("video/mp4", Utils.getMimeType("a.mp4"));
        assertEquals("application/octet-stream", Utils.getMimeType("noextension"));
        // Period codes become words, a count above one is spelled out with a plural, and text that
        // is not a period code comes back unchanged.
        assertEquals("month", Utils.convertBillingPeriod("P1M"));
        assertEquals("3 months", Utils.convertBillingPeriod("P3M"));
        assertEquals("year", Utils.convertBillingPeriod("P1Y"));
        assertEquals("Not known", Utils.convertBillingPeriod("Not known"));
    }

    @Test
    public void theFileHandlerRefusesWithItsReason() {
        // The AppHost is built only for what its constructor sets up; the object itself is not
        // used afterwards.
        new AppHost();
        String sync = Environment.getExternalStorageDirectory() + "/synctunes/";
        // A one-element array lets the anonymous allowance read a value that the test changes
        // later.
        boolean[] allow = {false};
        ISubscriptionAllowance allowance = new ISubscriptionAllowance() {
            public boolean canSyncMore() {
                return allow[0];
            }

            public String reason() {
                return "limit reached";
            }
        };
        GenericMediaHandler h = new GenericMediaHandler(sync, "synctunes", allowance);
        // The allowance refuses first, so its reason text becomes the last error even though every
        // other argument is valid.
        assertFalse(h.canReceive("a.mp3", "A", "B", "3", "media"));
        assertEquals("limit reached", h.getLastError());
        allow[0] = true;
        // With the allowance open, a non-numeric size fails as invalidsize, .. for artist and
        // album fails as invalidpath, and half of Long.MAX_VALUE bytes fails as lowspace.
        assertFalse(h.canReceive("a.mp3", "A", "B", "x", "media"));
        assertEquals("invalidsize", h.getLastError());
        assertFalse(h.canReceive("a.mp3", "..", "..", "3", "media"));
        assertEquals("invalidpath", h.getLastError());
        assertFalse(h.canReceive("a.mp3", "A", "B", Long.toString(Long.MAX_VALUE / 2), "media"));
        assertEquals("lowspace", h.getLastError());
        assertTrue(h.canReceive("a.mp3", "A", "B", "3", "media"));
        // Deleting with a .. path gives null, and asking for the path of a file that was never
        // written also gives null.
        assertNull(h.deleteMedia("a.mp3", "..", ".."));
        assertNull(h.giveMediaFilePath("a.mp3", "A", "B"));
    }

    @Test
    public void statusBroadcastsTurnBackIntoEventsAndUnknownOnesAreDropped() {
        SyncEventBroadcastReceiver receiver = new SyncEventBroadcastReceiver();
        List<String> seen = new ArrayList<>();
        receiver.addListener(e -> seen.add(e.toString()));
        // The status travels as an enum ordinal; an ordinal one past the last value and -1 are
        // both ignored, so only the first intent reaches the listener, formatted as name / param.
        receiver.onReceive(null, new Intent().putExtra("status", Status.RECEIVED.ordinal()).putExtra("param", "a/b/c.mp3"));
        receiver.onReceive(null, new Intent().putExtra("status", Status.values().length).putExtra("param", "x"));
        receiver.onReceive(null, new Intent().putExtra("status", -1));
        assertEquals(List.of("RECEIVED / a/b/c.mp3"), seen);
        // After removeAllListeners a valid READY status reaches no one, so the list keeps its
        // single entry.
        receiver.removeAllListeners();
        receiver.onReceive(null, new Intent().putExtra("status", Status.READY.ordinal()));
        assertEquals(1, seen.size());
    }
}
