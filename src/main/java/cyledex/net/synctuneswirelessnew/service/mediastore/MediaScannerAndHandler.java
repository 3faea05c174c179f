package cyledex.net.synctuneswirelessnew.service.mediastore;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.MediaUpdaterEx;
import cyledex.net.synctuneswirelessnew.service.subscription.ISubscriptionAllowance;

/**
 * From Q: the files go into the MediaStore through MediaUpdaterEx, which places them under
 * Music/synctunes, and are removed from it there. The checks are GenericMediaHandler's.
 */
public class MediaScannerAndHandler extends GenericMediaHandler {

    private final MediaUpdaterEx mediaUpdaterEx;

    public MediaScannerAndHandler(Context context, String syncPath, String folderName, ISubscriptionAllowance allowance) {
        super(syncPath, folderName, allowance);
        mediaUpdaterEx = new MediaUpdaterEx(context);
    }

    /**
     * MediaUpdaterEx reads the bytes only of playlists, mp3 audio and video; anything else is
     * refused before it is sent, so that no bytes are left unread on the connection.
     */
    @Override
    public boolean canReceive(String filename, String artist, String album, String size, String ext) {
        String mime = Utils.getMimeType(filename);
        if (!(filename.endsWith("m3u") || (mime.contains("audio/") && filename.contains("mp3"))
                || mime.contains("video/"))) {
            strLastError = "unsupported";
            return false;
        }
        return super.canReceive(filename, artist, album, size, ext);
    }

    @Override
    public String receiveMedia(InputStream input, String filename, String artist, String album, long size) {
        mediaUpdaterEx.addAndReceiveMediaFile(input, filename, artist, album, size, true);
        return folderOf(artist, album) + filename;
    }

    @Override
    public String deleteMedia(String filename, String artist, String album) {
        return mediaUpdaterEx.removeAudioMedia(artist, album, filename) > 0 ? folderOf(artist, album) + filename : null;
    }

    @Override
    protected boolean removePlaylist(File playlist) {
        return mediaUpdaterEx.deleteAllPlaylistsWithName(playlist.getName()) > 0;
    }
}
