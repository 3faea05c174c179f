/*
 * Adds synced songs, videos and m3u playlists to the MediaStore content provider, and removes them
 * again by exact file path. Each song or video gets artist, album and title from its own tags. A
 * missing tag falls back to the last three segments of the file path. processPlaylists reads each
 * m3u file into the shared mPlaylistEntries list. processCachedPlaylist then rebuilds that
 * playlist's row and links each entry that getSongId resolves to an existing audio row. Because
 * the entry list is refilled for every playlist, reading and rebuilding must run back to back for
 * the same file.
 */
package cyledex.net.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswireless.Settings;
import cyledex.net.synctuneswireless.Utils;

public class MediaScanner {
    private ContentResolver contentResolver = null;
    private Settings settings = null;
    /**
     * Set by requestStop and checked only after each playlist member insert in
     * processCachedPlaylist, so song and video inserts are never cut short by it.
     */
    private boolean stop = false;
    /**
     * Holds the non-comment lines of the m3u file read most recently; processM3uPlayList fills it
     * and processCachedPlaylist consumes it, each entry starting with bestmatchid -1.
     */
    private ArrayList<PlaylistEntry> mPlaylistEntries = new ArrayList<>();
    
    public MediaScanner( Context context ) {
        contentResolver = context.getContentResolver();
        settings = new Settings(context);
    }

    public void requestStop() {
        stop = true;
    }

    /**
     * Removes every audio row whose DATA equals filepath exactly; a path with no row deletes
     * nothing.
     */
    public void deleteSong(String filepath) {
        String where = MediaStore.Audio.Media.DATA + " = ?";
        String[] param = new String[1];
        param[0] = filepath;
        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, param);
    }

    /**
     * Only filepath is used; poster, year and genre are not read. Returns the new row id parsed
     * from the inserted Uri, or 0 when the insert returns null.
     */
    public long insertSong(String filepath, String poster, String year, String genre ) {
        ContentValues contentValues = new ContentValues();
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        long id = 0L;
    	
    	// extractMetadata returns null for any tag the file lacks, which triggers the path
    	// fallbacks below.
    	metaRetriever.setDataSource( filepath );
    	// First priority for metadata 
    	String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    	String album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    	String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    	try {
    		// Tags are copied into local strings before release; any failure while releasing is
    		// rethrown unchecked, so no row is inserted.
    		metaRetriever.release();
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}

    	// Alternative values based on file location . 
        String pathArr[] = filepath.split("/");
    	String filename = null;
    	String bestalbum = null;
    	String bestArtist = null;

    	// For "/sdcard/Music/Artist/Album/song.mp3" the split gives ["", "sdcard", "Music",
    	// "Artist", "Album", "song.mp3"], so the fallbacks are "song.mp3", "Album" and "Artist". A
    	// path with fewer than three segments leaves all three null, so missing tags become
    	// "unknown". The fallback title keeps the file extension.
    	if( pathArr.length >= 3 ) {
    		filename = pathArr[pathArr.length-1];
    		bestalbum = pathArr[pathArr.length-2];
    		bestArtist = pathArr[pathArr.length-3];
    	}
    	
    	if( artist == null )  artist = bestArtist != null ? bestArtist : "unknown";
    	if( album == null )   album  = bestalbum != null ? bestalbum : "unknown";
    	if( title == null  )  title  = filename != null ? filename : "unknown";

        contentValues.put(MediaStore.Audio.Media.ALBUM, album);
        contentValues.put(MediaStore.Audio.Media.ARTIST, artist);
        contentValues.put(MediaStore.Audio.Media.TITLE, title );
        // Marks the row as music, not as a ringtone or notification sound.
        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
        contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        // Storing the path in DATA is what lets deleteSong and getSongId find this row later by
        // exact match.
        contentValues.put(MediaStore.Audio.Media.DATA, filepath);

        Uri insertedUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues); 
        
        if( insertedUri != null ) {
        	id = ContentUris.parseId(insertedUri);
        }
        
        return id;
    }
    
    /**
     * Returns the _ID of the first audio row whose DATA equals path character for character, or -1
     * when no row matches.
     */
    private long getSongId( String path ) {
    	long songid = -1;
		String selection = MediaStore.Audio.Media.DATA + " = ?";
		String[] selectionArgs = { path };
		String projection[] = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA };

    	Cursor cMusic = contentResolver.query(
             MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
             projection, 
             selection, 
             selectionArgs, 
             null);

	    if(cMusic.moveToFirst()) {
	        int idColum = cMusic.getColumnIndex(MediaStore.Audio.Media._ID);
	        int mediadata = cMusic.getColumnIndex(MediaStore.Audio.Media.DATA);
	        songid =  cMusic.getLong(idColum);
	        cMusic.getString(mediadata);
	    }
	    
	    // The cursor is closed on both the found and not-found paths before the id is returned.
	    cMusic.close();
	    
	    return songid;
    }
    
    public int deleteVideo( String filepath ) {
    	
        String where = MediaStore.Video.Media.DATA + " = ?";
        String[] param = new String[1];
        // Same path match as deleteSong. Returns the number of rows removed.
        param[0] = filepath;

        return contentResolver.delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, param);
    }
    
    /**
     * Same tag and path fallbacks as insertSong, applied to the video table; coverart, s and s2
     * are not read. DISPLAY_NAME repeats the title and MIME_TYPE comes from the file name. Returns
     * 0 when the insert yields no Uri.
     */
    public long insertVideo( 
    		String filepath, 
    		String coverart, 
    		String s, 
    		String s2 
    		) {
    	
    	long videoId = 0L;
        ContentValues values = new ContentValues();
        
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        
    	metaRetriever.setDataSource( filepath );
    	
    	// First priority for metadata 
    	String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    	String album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    	String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    	try {
    		metaRetriever.release();
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}

    	// Alternative values based on file location . 
        String pathArr[] = filepath.split( "/" );
    	String filename = null;
    	String bestalbum = null;
    	String bestArtist = null;

    	if( pathArr.length >= 3 ) {
    		filename = pathArr[pathArr.length-1];
    		bestalbum = pathArr[pathArr.length-2];
    		bestArtist = pathArr[pathArr.length-3];
    	}

    	if( artist == null )  artist = bestArtist != null ? bestArtist : "unknown";
    	if( album == null )   album  = bestalbum != null ? bestalbum : "unknown";
    	if( title == null  )  title  = filename != null ? filename : "unknown";

        values.put(MediaStore.Video.Media.ALBUM, album);
        values.put(MediaStore.Video.Media.ARTIST, artist);
        values.put(MediaStore.Video.Media.TITLE, title );
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Video.Media.DATA, filepath);

        String mimeType = Utils.getMimeType( filepath );
        
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType );
        Uri insertedUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        
        if( insertedUri != null ) {
        	videoId = ContentUris.parseId(insertedUri);
        }

        return videoId;
    }


    /**
     * Playlists are handled one at a time in list order, because each one overwrites the shared
     * entry list.
     */
    public void processPlaylists( List<String> items ) {
    	for( String playlistfile : items ) processM3uPlayList( playlistfile );
    }
    
    /**
     * A missing file returns before MediaStore is touched. Empty lines and lines starting with '#'
     * (such as #EXTM3U or #EXTINF) are skipped; every other line is kept verbatim as a path.
     */
    private void processM3uPlayList(String path) {
        BufferedReader in = null;
        try {
            File f = new File(path);
            if (!f.exists()) {
                return;
            }
            in = new BufferedReader(new InputStreamReader(new FileInputStream(f)), 8192);
            String line = in.readLine();
            // The list is cleared only once the file has opened, so the previous playlist's
            // entries cannot leak into this one.
            mPlaylistEntries.clear();
            while (line != null) {
                if (line.length() > 0 && line.charAt(0) != '#') {
         	    	PlaylistEntry entry = new PlaylistEntry();
         	    	entry.path = line;
         	    	entry.bestmatchid = -1;
         	    	mPlaylistEntries.add(entry);
                }
                line = in.readLine();
            }
        } catch (IOException e) {
            // A playlist that cannot be read is left as it is in MediaStore.
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
        }

        // Only reached after the whole file was read, since an IOException returns first.
        processCachedPlaylist( path );
    }

	private static class PlaylistEntry {
        String path = null;
        long bestmatchid = -1;
    }
	
    private void processCachedPlaylist( final String path ) {
		// "/sync/Lists/Road Trip.m3u" becomes "Road Trip". replace removes every ".m3u"
		// occurrence, not only the suffix.
		String playlistname = path.substring(path.lastIndexOf( "/" ) + 1).replace(".m3u", "");
		// Deleting the existing row for this path first means re-syncing a playlist replaces it
		// instead of creating a duplicate.
		deletePlaylist(path);
		Uri uri = addPlaylist( playlistname, path );

		if (uri == null) {
			return;
		}
		
		// Member rows are inserted under the new playlist's own "members" sub-URI.
		Uri membersUri = Uri.withAppendedPath(uri, "members");
		ContentValues contentValues = new ContentValues();
		int playOrder = 0;

		for (PlaylistEntry entry : mPlaylistEntries) {
	            // relative entries are resolved against the sync path
	            if (entry.path.indexOf(".") == 0  ) {
	         	   entry.path = entry.path.substring(1);
	         	   entry.path = settings.getSyncPath() + entry.path;

	         	  if (!new File(entry.path).exists())  {
	         		  continue;
	         	    }
	             }
	            
	            long id = getSongId(entry.path);
	            
	            // An entry with no matching audio row is skipped without using a play order, so
	            // orders stay contiguous from 0.
	            if( id == -1 ) continue;

	            contentValues.clear();
	            contentValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(playOrder));
	            contentValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
	            contentResolver.insert(membersUri, contentValues);
	 
	            playOrder++;

	            // Stopping here keeps the members already added, and the empty-playlist cleanup
	            // below is skipped.
	            if( stop ) return;
		}

		// playlists that weren't imported because no entry of them existed on the file system are removed
		if (playOrder  == 0 ) {
			deletePlaylist(path);
		}
    }	
    
    /**
     * Returns the Uri of the new playlist row, or null if the insert fails. DATA holds the m3u
     * path that deletePlaylist matches on.
     */
    private Uri addPlaylist( String playlistname, String filename ){
	     ContentValues values = new ContentValues();
	     values.put(MediaStore.Audio.Playlists.NAME, playlistname );
	     values.put(MediaStore.Audio.Playlists.DATA, filename);
	     
	     return contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values); 
    }

    private void deletePlaylist(String path) {
	     // Matches DATA exactly, so only the playlist of this file is removed.
	     String where = MediaStore.Audio.Playlists.DATA + " = ?";
	     String[] param = new String[1];
	     param[0] = path;
	     contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, param);
    }
}
