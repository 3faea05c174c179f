/*
 * Keeps the Android MediaStore in step with files on disk. It inserts and deletes audio, video and
 * generic file rows by their _data path, rebuilds MediaStore playlists from .m3u files, and counts
 * the rows that lie under a sync folder. The insert methods read tags with MediaMetadataRetriever
 * and fill in a missing artist, album or title from segments of the path. Playlist work runs
 * processPlaylists, then processM3uPlayList, which fills the shared mPlaylistEntries list, then
 * processCachedPlaylist, which reads that list, so these calls must not overlap across threads.
 */
package cyledex.net.synctuneswirelessnew.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.Utils;

public class MediaScanner {
    private static final String COMPONENT = "MEDIA_SCANNER";
    private ContentResolver cr = null;
    private Settings settings = null;
    /**
     * Volatile because requestStop may be called from another thread; it is checked only between
     * playlist files, so a file already being processed runs to the end.
     */
    private volatile boolean stop = false;
    /**
     * Holds the entries of the playlist file being processed; it is cleared and refilled for each
     * file.
     */
    private ArrayList<PlaylistEntry> mPlaylistEntries = new ArrayList<>();

    public MediaScanner(Context c) {
        cr = c.getContentResolver();
        settings = new Settings(c);
    }

    public void requestStop() {
        stop = true;
    }

    public int deleteSong(String data) {
        return cr.delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "_data = ?",
                new String[]{data}
        );
    }

    /**
     * Returns the new row's _id, or 0 if the insert returned no URI. A missing tag is filled from
     * the path: for /sdcard/Music/Band/Album/track.mp3 the artist becomes Band, the album Album
     * and the title track.mp3. Defaults survive only when metadata reading fails. A default of ""
     * is non-null, so it is kept rather than replaced from the path.
     */
    public long insertSong(String path, String dArtist, String dAlbum, String dTitle) {
        ContentValues vals = new ContentValues();
        MediaMetadataRetriever m = null;
        String duration = null;
        // fields not reached before a metadata failure keep the given defaults
        String artist = dArtist;
        String album = dAlbum;
        String title = dTitle;
        long len = 0;

        try {
            m = new MediaMetadataRetriever();
            m.setDataSource(path);
            artist = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            title = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            Log.d(COMPONENT, e.toString());
        } finally {
            try {
                m.release();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        if (duration != null) {
            // The duration tag is in milliseconds; a value of 0 or no tag leaves the DURATION
            // column out of the insert.
            len = Long.parseLong(duration, 10);
        }

        // A leading slash yields an empty first element. "/x.mp3" gives 2 parts, so nothing is
        // taken from the path and "unknown" is used. "/a/x.mp3" gives 3 parts, so the parent is
        // "".
        String node[] = path.split("/");
        String filename = null;
        String folder = null;
        String parent = null;
        if (node.length >= 3) {
            filename = node[node.length - 1];
            folder = node[node.length - 2];
            parent = node[node.length - 3];
        }

        if (artist == null) {
            if (parent != null) {
                artist = parent;
            } else {
                artist = "unknown";
            }
        }
        if (album == null) {
            if (folder != null) {
                album = folder;
            } else {
                album = "unknown";
            }
        }
        if (title == null) {
            if (filename != null) {
                title = filename;
            } else {
                title = "unknown";
            }
        }

        vals.put("album", album);
        vals.put("artist", artist);
        vals.put("title", title);
        vals.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        vals.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
        vals.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        if (len != 0) {
            vals.put(MediaStore.Audio.Media.DURATION, len);
        }

        vals.put(MediaStore.Audio.Media.DATA, path);
        Uri newUri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, vals);
        return newUri == null ? 0 : ContentUris.parseId(newUri);
    }

    /**
     * Returns the _id of the first video row whose _data equals path, or -1 when there is none.
     */
    private long getVideoId(String path) {
        long videoId = -1;
        Cursor c = cr.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data"},
                "_data = ?",
                new String[]{path},
                null
        );

        if (c.moveToFirst()) {
            int idx = c.getColumnIndex("_id");
            videoId = c.getLong(idx);
        }

        c.close();
        return videoId;
    }

    /**
     * Returns the _id of the first audio row whose _data equals path, or -1 when there is none.
     * containsSong and processCachedPlaylist rely on that -1.
     */
    private long getSongId(String path) {
        long songId = -1;
        Cursor c = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data"},
                MediaStore.Audio.Media.DATA + " = ?",
                new String[]{path},
                null
        );

        if (c.moveToFirst()) {
            int idx = c.getColumnIndex("_id");
            songId = c.getLong(idx);
            String data = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
            Log.v("RECORD", data);
        }

        c.close();
        return songId;
    }

    public boolean containsSong(String path) {
        return getSongId(path) != -1;
    }

    public boolean containsVideo(String path) {
        return getVideoId(path) != -1;
    }

    /**
     * Matches the generic files table, so it removes a row with this path whatever its media type;
     * the return value is the number of rows removed.
     */
    public int deleteFile(String filename) {
        return cr.delete(
                MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + " = ?",
                new String[]{filename}
        );
    }

    public int deleteVideo(String videoname) {
        return cr.delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_data = ?",
                new String[]{videoname}
        );
    }

    /**
     * Unlike insertSong there is no catch here: a RuntimeException from setDataSource or
     * extraction reaches the caller after release. DURATION is always written, as 0 when the tag
     * is absent, and the title also becomes DISPLAY_NAME.
     */
    public long insertVideo(String path, String dArtist, String dAlbum, String dTitle) {
        ContentValues vals = new ContentValues();
        MediaMetadataRetriever m = null;
        String duration = null;
        String artist = null;
        String album = null;
        String title = null;
        long len = 0;

        m = new MediaMetadataRetriever();
        try {
            m.setDataSource(path);
            artist = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            title = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                m.release();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        if (duration != null) {
            len = Long.parseLong(duration, 10);
        }

        // Same fallback rule as insertSong: at least three path segments are needed before artist,
        // album or title can come from the path.
        String[] node = path.split("/");
        String filename = null;
        String folder = null;
        String parent = null;
        if (node.length >= 3) {
            filename = node[node.length - 1];
            folder = node[node.length - 2];
            parent = node[node.length - 3];
        }

        if (artist == null) {
            if (parent != null) {
                artist = parent;
            } else {
                artist = "unknown";
            }
        }
        if (album == null) {
            if (folder != null) {
                album = folder;
            } else {
                album = "unknown";
            }
        }
        if (title == null) {
            if (filename != null) {
                title = filename;
            } else {
                title = "unknown";
            }
        }

        vals.put(MediaStore.Video.VideoColumns.ALBUM, album);
        vals.put(MediaStore.Video.VideoColumns.ARTIST, artist);
        vals.put(MediaStore.Video.VideoColumns.TITLE, title);
        vals.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, title);
        vals.put(MediaStore.Video.VideoColumns.DURATION, len);
        vals.put(MediaStore.Video.VideoColumns.DATA, path);
        vals.put(MediaStore.Video.VideoColumns.MIME_TYPE, Utils.getMimeType(path));
        Uri newUri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vals);
        return newUri == null ? 0 : ContentUris.parseId(newUri);
    }

    /* Playlist management */
    private static class PlaylistEntry {
        String path = null;
        long bestmatchid = -1;
    }

    /**
     * Files are handled in list order; a stop request skips the remaining files.
     */
    public void processPlaylists(List<String> files) {
        for (String playlist : files) {
            if (stop) {
                return;
            }
            processM3uPlayList(playlist);
        }
    }

    /**
     * Collects the file's non-comment lines into the shared entry list, then rebuilds the
     * MediaStore playlist from them. A file that does not exist or cannot be read returns without
     * touching playlists.
     */
    private void processM3uPlayList(String filePath) {
        BufferedReader reader = null;
        try {
            File f = new File(filePath);
            if (f.exists()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)), 8192);
                String line = reader.readLine();
                mPlaylistEntries.clear();

                while (line != null) {
                    // ignore comments and blank lines
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        PlaylistEntry entry = new PlaylistEntry();
                        entry.path = line;
                        entry.bestmatchid = -1;
                        mPlaylistEntries.add(entry);
                    }
                    line = reader.readLine();
                }
            } else {
                return;
            }
        } catch (IOException e) {
            return;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        // Reached only after the whole file was read, so the playlist is rebuilt from a complete
        // entry list.
        processCachedPlaylist(filePath);
    }

    /**
     * For /storage/emulated/0/Sync/Rock.m3u the name is "Rock"; every ".m3u" in the file name is
     * removed. A file under external storage is stored with its full path as DATA, and any other
     * file with just the name, which is the value deletePlaylistByPath and countPlaylists match
     * on.
     */
    private void processCachedPlaylist(String filePath) {
        String name = filePath.substring(filePath.lastIndexOf("/") + 1).replace(".m3u", "");
        String addPlaylistTitleName = name;
        if (filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            //Store the path instead of the name to allow for multiple playlists of the same name in a sync folder
            addPlaylistTitleName = filePath;
        }
        // Removing the playlist stored for this file first keeps a re-sync from creating duplicates.
        deletePlaylistByPath(addPlaylistTitleName);
        Uri membersUri;
        Uri uri = addPlaylist(name, addPlaylistTitleName);
        if (uri == null) {
            return;
        }
        // The members directory under the new playlist URI is where each track row is inserted.
        membersUri = Uri.withAppendedPath(uri,
                MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
        int numPlaylistMembers = 0;
        ContentValues values = new ContentValues();
        for (PlaylistEntry entry : mPlaylistEntries) {
            //handle playlists stored with relative paths
            if (entry.path.indexOf(".") == 0) {
                entry.path = entry.path.substring(1);
                //prepend stored root folder
                entry.path = settings.getSyncPath() + entry.path;
                if (!new File(entry.path).exists()) {
                    continue;
                }
            }
            // Tracks without an audio row are skipped, so songs must already be in the MediaStore
            // before their playlist is processed.
            long resultid = getSongId(entry.path);
            if (resultid == -1) {
                continue;
            }
            values.clear();
            // Play order counts only the entries actually added, so it runs 0, 1, 2, with no gaps
            // for skipped lines.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, numPlaylistMembers);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, resultid);
            cr.insert(membersUri, values);
            numPlaylistMembers++;
        }

        // A playlist that ended up with no members is removed again rather than left empty.
        if (numPlaylistMembers == 0) {
            deletePlaylistByPath(addPlaylistTitleName);
        }
    }

    private Uri addPlaylist(String name, String data) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATA, data);
        return cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Exact match on NAME, so every playlist with this name is deleted, whichever folder it came
     * from.
     */
    public int deletePlaylistByName(String name) {
        return cr.delete(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists.NAME + " = ?",
                new String[]{name}
        );
    }

    public int deletePlaylistByPath(String path) {
        return cr.delete(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists.DATA + " = ?",
                new String[]{path}
        );
    }

    /**
     * The pattern is "%" + name + ".m3u", so "Rock" also matches a DATA ending in "HardRock.m3u";
     * any % or _ in name act as LIKE wildcards.
     */
    private int deletePlaylistsByFileName(String name) {
        return cr.delete(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists.DATA + " LIKE ?",
                new String[]{"%" + name + ".m3u"}
        );
    }

    public int countSyncedAudio(String rootSyncPath) {
        return countSyncedItems(rootSyncPath, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    public int countSyncedVideo(String rootSyncPath) {
        return countSyncedItems(rootSyncPath, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * "/sdcard/Sync" becomes "/sdcard/Sync/%", matching rows at any depth below the folder but not
     * under "/sdcard/Sync2". A null cursor counts as 0.
     */
    private int countSyncedItems(String rootSyncPath, Uri uri) {
        int syncitems = 0;
        String p = Utils.appendSlashIfNeeded(rootSyncPath) + "%";
        Cursor c = cr.query(
                uri,
                new String[]{"_id", "_data"},
                "_data like ?",
                new String[]{p},
                null
        );

        if (c != null) {
            syncitems = c.getCount();
            c.close();
        }

        return syncitems;
    }

    /**
     * Only playlists stored with a full path as DATA can match; those stored by name alone are not
     * counted.
     */
    public int countPlaylists(String rootSyncPath) {
        int playlists = 0;

        String p = Utils.appendSlashIfNeeded(rootSyncPath) + "%";
        Cursor c = cr.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data"},
                "_data like ?",
                new String[]{p},
                null
        );

        if (c != null) {
            playlists = c.getCount();
            c.close();
        }

        return playlists;
    }
}
