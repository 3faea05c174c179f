/*
 * Writes, finds and deletes synced files under the sync path, which gets a trailing slash so that
 * file paths can be built by concatenation. canReceive checks the subscription allowance, the
 * declared size and that the target lies inside the sync path, then creates the folder and checks
 * free space; receiveMedia writes into that folder, so it depends on canReceive having run first.
 * Failures store a reason in strLastError, which getLastError returns. Subclasses reuse folderOf,
 * isInsideSyncPath and removePlaylist.
 */
package cyledex.net.synctuneswirelessnew.service.mediastore;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.DiskSpace;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.subscription.ISubscriptionAllowance;

/**
 * Keeps the synced files under the sync path: media and art as artist/album/file, playlists in
 * the sync path itself. Nothing outside the sync path is written, read or removed.
 */
public class GenericMediaHandler implements MediaHandler {
    private static final String COMPONENT = "GENERIC_MEDIA_HANDLER";

    protected final String syncPath;
    private final ISubscriptionAllowance allowance;
    protected String strLastError = "";

    public GenericMediaHandler(String syncPath, String folderName, ISubscriptionAllowance allowance) {
        this.syncPath = Utils.appendSlashIfNeeded(syncPath);
        this.allowance = allowance;
    }

    /**
     * When both are null, as for playlists, the result is the sync path itself; otherwise, for
     * example, "/sd/synctunes/" with "Band" and "Record" gives "/sd/synctunes/Band/Record/".
     */
    protected String folderOf(String artist, String album) {
        return artist == null && album == null ? syncPath : String.format("%s%s/%s/", syncPath, artist, album);
    }

    @Override
    public boolean canReceive(String filename, String artist, String album, String size, String ext) {
        if (!allowance.canSyncMore()) {
            strLastError = allowance.reason();
            return false;
        }
        // A result of -1 means the size string could not be used.
        long filesize = Utils.validFilesize(size);
        if (filesize == -1) {
            strLastError = "invalidsize";
            return false;
        }
        String folder = folderOf(artist, album);
        // The whole target path is checked, so an artist, album or filename containing ".." that
        // climbs out of the sync path is refused before any folder is made.
        if (!isInsideSyncPath(folder + filename)) {
            strLastError = "invalidpath";
            return false;
        }
        new File(folder).mkdirs();
        // The file must leave more than 2048 bytes free; a 1000-byte file needs over 3048 free
        // bytes, and exactly 3048 is refused.
        long freespace = new DiskSpace(syncPath).getAvailableSize();
        // check if enough disk free space exists
        if (freespace <= filesize + 2048L) {
            strLastError = "lowspace";
            Log.d(COMPONENT, String.format("Lowspace detected: freespace: %d", freespace));
            return false;
        }
        return true;
    }

    @Override
    public String receiveMedia(InputStream input, String filename, String artist, String album, long size) {
        String path = folderOf(artist, album) + filename;
        long totalbytes = 0;
        try (OutputStream fos = new FileOutputStream(path)) {
            // Each read asks for no more than the bytes still owed, so nothing past size is taken
            // from the stream; for size 300000, the reads ask for 256000 and then 44000.
            byte[] buffer = new byte[256000];
            while (totalbytes != size) {
                int bytesRead = input.read(buffer, 0, (int) Math.min(buffer.length, size - totalbytes));
                // If the stream ends early, the loop stops and the shortfall in totalbytes makes
                // the method return null.
                if (bytesRead < 0) {
                    strLastError = "read returned -1";
                    break;
                }
                fos.write(buffer, 0, bytesRead);
                totalbytes += bytesRead;
            }
        } catch (IOException e) {
            // An I/O failure stores its message, and the byte count then decides the result.
            strLastError = e.getMessage();
            Log.d(COMPONENT, String.format("IOException(): %s", strLastError));
        }
        // With size 0 the loop never runs, and the path of an empty file is returned.
        return totalbytes == size ? path : null;
    }

    @Override
    public String getLastError() {
        return strLastError;
    }

    @Override
    public String deleteMedia(String filename, String artist, String album) {
        String path = folderOf(artist, album) + filename;
        // && short-circuits, so File.delete is not called for a path outside the sync path.
        return isInsideSyncPath(path) && new File(path).delete() ? path : null;
    }

    @Override
    public List<String> deletePlaylists() {
        List<String> removed = new ArrayList<>();
        // listFiles gives null when the path is not a readable directory, and the result is then
        // an empty list. Only files directly in the sync path are looked at, not files in
        // subfolders.
        File[] files = new File(syncPath).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".m3u") && removePlaylist(f)) {
                    removed.add(f.getAbsolutePath());
                }
            }
        }
        return removed;
    }

    /**
     * A hook that subclasses replace to remove the playlist some other way.
     */
    protected boolean removePlaylist(File playlist) {
        return playlist.delete();
    }

    @Override
    public String giveMediaFilePath(String filename, String artist, String album) {
        String path = folderOf(artist, album) + filename;
        File f = new File(path);
        // Only a regular file counts; a directory at that path gives null.
        return isInsideSyncPath(path) && f.isFile() ? path : null;
    }

    protected boolean isInsideSyncPath(String path) {
        try {
            // The canonical form resolves ".." and links, and the walk starts at the parent.
            // "/sd/synctunes/a/../../x" becomes "/sd/x", whose ancestors are "/sd" and "/" and
            // never the base. The sync path itself is therefore not inside itself.
            File base = new File(syncPath).getCanonicalFile();
            for (File f = new File(path).getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // If either path cannot be made canonical, the path counts as outside.
            Log.d(COMPONENT, String.format("IOException(): %s", e.getMessage()));
        }
        return false;
    }
}
