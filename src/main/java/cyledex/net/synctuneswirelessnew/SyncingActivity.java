/*
 * Shows the progress of a running wireless sync. On resume the screen closes itself unless the
 * sync service is running and a sync is in progress. Otherwise it registers a broadcast receiver
 * that forwards sync events to onSyncEvent, and it replays the service's last event so the labels
 * are current at once. RECEIVING events fill the title, file, album and artist labels from the
 * last three path components and pick the art, playlist or media display by file extension.
 * REMOVED events update the album and artist labels, and READY closes the screen. For media files
 * it looks for AlbumArt.jpg in the file's folder and shrinks the info panel while art is on
 * screen.
 */
package cyledex.net.synctuneswirelessnew;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

import cyledex.net.synctuneswirelessnew.common.BitmapResampler;
import cyledex.net.synctuneswirelessnew.common.SyncEventBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;

public class SyncingActivity extends AppCompatActivity implements WirelessSyncServer.SyncServerListener {

    /**
     * Created once in onCreate and reused across every resume/pause cycle; this activity is added
     * as a listener on resume, and all listeners are removed on pause.
     */
    private SyncEventBroadcastReceiver br = null;
    /**
     * True only between a completed registration in onResume and the next onPause. onResume can
     * finish early without registering, and unregistering a receiver that was never registered
     * throws IllegalArgumentException.
     */
    private boolean registered = false;
    /**
     * Parent folder of the last media file whose AlbumArt.jpg was decoded and shown. Later tracks
     * from the same folder skip the file check and the decode. It lives only as long as this
     * activity instance.
     */
    private String lastAlbumWithArt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncing);

        setupActionBar();
        br = new SyncEventBroadcastReceiver();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    // Goes to the home screen instead of leaving the sync screen
    @Override
    public void onBackPressed() {
        // Starting the home activity puts the app in the background without finishing this screen,
        // so it is still there when the user returns during the sync.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Either check failing finishes the screen, and the return skips registration, so onPause
        // finds registered false and does not unregister.
        if(!Utils.isServiceRunning(this)) {
            finish();
            return;
        }

        if(!SyncService.isSyncing()) {
            finish();
            return;
        }

        // The listener is attached before registration so that broadcasts arriving right after
        // registerReceiver reach this activity.
        br.addListener(this);

        // Listens for the "cyledex.net.syncwifiservice" action. This must stay paired with the
        // unregister in onPause.
        ContextCompat.registerReceiver(this, br,
                new IntentFilter("cyledex.net.syncwifiservice"),
                ContextCompat.RECEIVER_EXPORTED);
        registered = true;

        // Replays the state the sync reached while this screen was paused. If that event is READY,
        // the screen finishes right away. The value is null before any event has happened.
        WirelessSyncServer.SyncServerListener.SyncEvent lastSyncEvent = SyncService.lastSyncEvent();
        if(lastSyncEvent != null)
            onSyncEvent(lastSyncEvent);
    }

    @Override
    protected void onPause() {
        if(registered) {
            br.removeAllListeners();
            unregisterReceiver(br);
            registered = false;
        }

        super.onPause();
    }

    @Override
    public void onSyncEvent(WirelessSyncServer.SyncServerListener.SyncEvent syncEvent) {

        // Statuses other than READY, RECEIVING and REMOVED leave the screen unchanged.
        switch(syncEvent.getStatus()) {
            case READY:
                finish();
                break;
            case RECEIVING:
                processReceiving(syncEvent.getParam());
                break;
            case REMOVED:
                processRemoved(syncEvent.getParam());
                break;
            default:
                break;
        }
    }

    /**
     * If the path yields no components (null), the labels keep their previous text. The panel is
     * expanded in every case because no album art is loaded here.
     */
    private void processRemoved(String param) {
        // Sets up 'Syncing iTunes' title
        TextView title = findViewById(R.id.synctitle);
        title.setText("Syncing iTunes");

        // Sets album, artist title
        String[] parts = Utils.getLastThreeComponentsFromPath(param, true);
        if (parts != null) {
            TextView album = findViewById(R.id.albumtitle);
            album.setText(parts[1]);
            TextView artist = findViewById(R.id.artisttitle);
            artist.setText(parts[2]);
        }
        expandSyncInfoPanel();
    }

    /**
     * The extension tests are case-sensitive, so "cover.JPG" takes the media-file branch. The
     * title and "Receiving" texts are set before the branch, so every received file updates them.
     */
    private void processReceiving(String param) {
        // Sets up 'Syncing iTunes' title
        TextView title = findViewById(R.id.synctitle);
        title.setText("Syncing iTunes");

        // Sets up 'Receiving' message
        TextView receiving = findViewById(R.id.syncevent);
        receiving.setText("Receiving");

        // Sync an art, playlist or media file
        if(param.endsWith(".jpg"))
            displaySyncingArt(param);
        else if(param.endsWith(".m3u"))
            displaySyncingPlaylist(param);
        else
            displaySyncingMediaFile(param);
    }

    /**
     * The file label shows the first component, the album label is fixed to "Playlist" and the
     * artist label is cleared. The panel size and album art are left as they were.
     */
    private void displaySyncingPlaylist(String param) {
        // Sets filename, album, artist title
        String[] parts = Utils.getLastThreeComponentsFromPath(param, true);
        if (parts != null) {
            TextView filename = findViewById(R.id.filetitle);
            filename.setText(parts[0]);

            TextView album = findViewById(R.id.albumtitle);
            album.setText("Playlist");

            TextView artist = findViewById(R.id.artisttitle);
            artist.setText("");
        }
    }

    /**
     * The file label is fixed to "Art" and the album and artist labels come from the path. The
     * image view is not touched here; the art is loaded only when a media file from that folder
     * arrives.
     */
    private void displaySyncingArt(String param) {
        // Sets filename, album, artist title
        String[] parts = Utils.getLastThreeComponentsFromPath(param, true);
        if (parts != null) {
            TextView filename = findViewById(R.id.filetitle);
            filename.setText("Art");

            TextView album = findViewById(R.id.albumtitle);
            album.setText(parts[1]);

            TextView artist = findViewById(R.id.artisttitle);
            artist.setText(parts[2]);
        }
    }

    private void displaySyncingMediaFile(String param) {
        // True when album art is on screen, so the info panel is shrunk
        boolean hide = false;
        // Set when this file's folder equals lastAlbumWithArt. In that case the art already on
        // screen stays and the panel is shrunk without reading the disk.
        boolean isalbumartsame = false;

        // Sets filename, album, artist title
        String[] parts = Utils.getLastThreeComponentsFromPath(param, true);
        if (parts != null) {
            TextView filename = findViewById(R.id.filetitle);
            filename.setText(parts[0]);

            TextView album = findViewById(R.id.albumtitle);
            album.setText(parts[1]);

            TextView artist = findViewById(R.id.artisttitle);
            artist.setText(parts[2]);
        }

        // For example, "/sdcard/Music/Artist/Album/01.mp3" gives the folder ".../Album" and the
        // art path ".../Album/AlbumArt.jpg".
        String folder = new File(param).getParent();

        String artPath;
        if (folder.equals(lastAlbumWithArt)) {
            isalbumartsame = true;
            artPath = null;
            hide = true;
        } else {
            artPath = folder + "/AlbumArt.jpg";
        }

        // artPath is null only when isalbumartsame is true, and the && short-circuits before File
        // is built in that case.
        if(!isalbumartsame && new File(artPath).exists()) {

            //display the AlbumArt.jpg
            ImageView av = findViewById(R.id.albumart);
            // Get the dimensions of the View
            int targetW = av.getWidth();
            int targetH = av.getHeight();

            // Before the view has been laid out, its width and height are 0, so no art is decoded
            // and the panel expands. lastAlbumWithArt is not updated, so the next track from the
            // folder tries again.
            if(targetW > 0 && targetH > 0) {
                final Bitmap scaledBitmap =
                        BitmapResampler.decodeSampledBitmapFromPath(artPath,
                                targetW, targetH);

                if (scaledBitmap != null) {
                    av.setImageBitmap(scaledBitmap);
                    // The folder is remembered only after a successful decode, so a file that
                    // fails to decode is retried on the next track.
                    lastAlbumWithArt = folder;
                    hide = true;
                }
            }
        }

        if(hide)
            contractSyncInfoPanel();
        else
            expandSyncInfoPanel();
    }

    /**
     * Full parent height and fully opaque; used whenever no album art is showing.
     */
    private void expandSyncInfoPanel() {
        RelativeLayout layout = findViewById(R.id.syncinfopanel);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(params);
        layout.setAlpha(1.0f);
    }

    /**
     * Wraps the panel to its content and draws it at 80% opacity while album art is showing.
     */
    private void contractSyncInfoPanel() {
        RelativeLayout layout = findViewById(R.id.syncinfopanel);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(params);
        layout.setAlpha(0.8f);
    }

}
