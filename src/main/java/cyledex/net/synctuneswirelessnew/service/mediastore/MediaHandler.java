package cyledex.net.synctuneswirelessnew.service.mediastore;

import java.io.InputStream;
import java.util.List;

/**
 * Stores, finds and removes the files that the desktop client sends. Playlists come with a null
 * artist and album. ext is the sync command less "sync": media, art or playlist.
 */
public interface MediaHandler {
    /** False, with the reason in getLastError(), when the file must not be sent. */
    boolean canReceive(String filename, String artist, String album, String size, String ext);

    /** Reads exactly size bytes; the stored file's path, or null. */
    String receiveMedia(InputStream input, String filename, String artist, String album, long size);

    String getLastError();

    /** The removed file's path, or null. */
    String deleteMedia(String filename, String artist, String album);

    /** The paths of the playlists removed. */
    List<String> deletePlaylists();

    /** The path of the existing file, or null. */
    String giveMediaFilePath(String filename, String artist, String album);
}
