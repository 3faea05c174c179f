/*
 * Streams incoming audio, video and playlist data into Android's MediaStore under
 * "Music/synctunes/", and looks up or deletes earlier entries there. addAndReceiveMediaFile picks
 * a writer from the name and MIME type. The audio writer first removes a matching entry found
 * through getUriFromDisplayName, and the playlist writer first deletes same-named playlists. Each
 * writer inserts a row with IS_PENDING set to 1 and copies the stream into it, then sets
 * IS_PENDING to 0, or deletes the row if the copy throws. Every query uses the primary external
 * volume URI on Android Q and later, and the legacy external URI before that.
 */
package cyledex.net.synctuneswirelessnew.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import cyledex.net.synctuneswirelessnew.common.Utils;

public class MediaUpdaterEx {

	private Context context;

	public MediaUpdaterEx(Context context) {
		this.context = context;
	}

	// keeps a name below the folder it is placed in by neutralising ".." segments
	private static String relativePathSegment(String name) {
		// A null name returns null, which String.format then writes as "null" in the paths built
		// from it.
		if (name == null) {
			return null;
		}
		// The -1 limit keeps empty trailing parts, so "a/" stays "a/". Only a part exactly equal
		// to ".." becomes "_": "../x" yields "_/x", while a name like "..x" is kept.
		String[] parts = name.split("/", -1);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) {
				parts[i] = "_";
			}
		}
		return TextUtils.join("/", parts);
	}

	public boolean addAndReceiveMediaFile(InputStream data, String filename, String artist,
										  String album, long filesize, boolean newFile) {
		String mime;
		mime = Utils.getMimeType(filename);
		// Names ending in "m3u" go to the playlist writer before the MIME type is checked. Names
		// whose MIME type is neither audio nor video are skipped, and true is returned in every
		// case.
		if(filename.endsWith("m3u")) {
			addAndReceivePlaylistFile(data, filename,filesize,true);
		} else if (mime.contains("audio/")) {
			addAndReceiveAudioFile(data, filename, artist, album,
					filesize, true);
		} else if (mime.contains("video/")) {
			addAndReceiveVideoFile(data, filename, artist, album, filesize);
		}
		return true;
	}

	public boolean addAndReceiveAudioFile(InputStream data, String filename, String artist,
										  String album, long filesize, boolean newFile) {

		// Names without "mp3" anywhere in them are accepted without writing anything.
		if (!filename.contains("mp3")) {
			return true;
		}
		printMediaTable(context);
		// With newFile set, an entry with the same base name in the same artist/album folder is
		// removed first, so the insert does not leave a second copy.
		if (newFile) {
			removeAudioMedia(artist,album, filename);
		}
		printMediaTable(context);

		ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
		Uri collection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			collection =
					MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		// Create a new Song details and write it out
		ContentValues songDetails = new ContentValues();
		songDetails.put(MediaStore.Audio.Media.DISPLAY_NAME,
				filename);
		// Artist "A" and album "B" give the relative path "Music/synctunes/A/B/".
		songDetails.put(MediaStore.Audio.Media.RELATIVE_PATH,
				String.format("Music/synctunes/%s/%s/", relativePathSegment(artist),
						relativePathSegment(album)));
		// A pending row is hidden from other apps until IS_PENDING is cleared after the copy.
		songDetails.put(MediaStore.Audio.Media.IS_PENDING, 1);
		Uri uri = contentResolver.insert(collection,
				songDetails);
		byte[] buffer = new byte[256000];
		try (OutputStream os = contentResolver.openOutputStream(uri, "rw")) {
			long bytesRead = 0;
			int read;
			// Copies in chunks of up to 256000 bytes until filesize bytes have been read or the
			// stream reports its end with -1, and a zero-length read simply loops again. If every
			// read fills the buffer, a filesize of 600000 takes reads of 256000, 256000 and 88000.
			while(bytesRead != filesize) {
				read = data.read(buffer, 0, 256000);
				if (read >= 0) {
					os.write(buffer, 0, read);
					bytesRead += read;
				} else {
					Log.d("TEST API 33 MEDIA", String.format("Warning() read returned -1"));
					break;
				}
			}
			os.flush();
		} catch(Exception e) {
			// Any write failure becomes unchecked. The row inserted above is removed, so that none
			// stays at IS_PENDING 1.
			contentResolver.delete(uri, null, null);
			throw new RuntimeException(e);
		}
		songDetails.clear();
		// Clearing the values first means only IS_PENDING is updated, so the name and path stay as
		// inserted.
		songDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
		int rowsUpdated = contentResolver.update(uri, songDetails,
				null, null);
		// The row count is only logged, and the method returns true regardless of it.
		Log.v("API33", Integer.toString(rowsUpdated));
		return true;
	}

	public boolean addAndReceivePlaylistFile(InputStream data, String filename, long filesize, boolean newFile) {

		// Printing playlists table
		printPlaylistTable(context);

		// Check if playlist already exists, delete it
		if (newFile)
			deleteAllPlaylistsWithName(filename);

		// Printing playlists again to test deletion worked
		printPlaylistTable(context);

		ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
		Uri collection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			collection =
					MediaStore.Audio.Playlists.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			collection = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		}

		// Create new playlist details and write it out
		ContentValues playlistValues = new ContentValues();
		// Playlists go directly into "Music/synctunes/" with no artist or album folders, which is
		// a path matched by the "%synctunes%" pattern used in deleteAllPlaylistsWithName.
		playlistValues.put(MediaStore.Audio.Playlists.DISPLAY_NAME, filename);
		playlistValues.put(MediaStore.Audio.Playlists.RELATIVE_PATH, "Music/synctunes/");
		playlistValues.put(MediaStore.Audio.Playlists.IS_PENDING, 1);

		Uri uri = contentResolver.insert(collection, playlistValues);

		byte[] buffer = new byte[256000];
		try (OutputStream os = contentResolver.openOutputStream(uri, "rw")) {
			long bytesRead = 0;
			int read;
			while(bytesRead != filesize) {
				read = data.read(buffer, 0, 256000);
				if (read >= 0) {
					os.write(buffer, 0, read);
					bytesRead += read;
				} else {
					Log.d("TEST API 33 MEDIA", String.format("Warning() read returned -1"));
					break;
				}
			}
			os.flush();
		} catch(Exception e) {
			contentResolver.delete(uri, null, null);
			throw new RuntimeException(e);
		}
		// Reset ContentValues and update IS_PENDING to 0
		playlistValues.clear();
		playlistValues.put(MediaStore.Audio.Playlists.IS_PENDING, 0);
		int rowsUpdated = contentResolver.update(uri, playlistValues,
				null, null);
		Log.v("UPDATED PLAYLIST", Integer.toString(rowsUpdated));

		// Check ContentValues again/test playlist insertion
		printPlaylistTable(context);
		// The playlists table is dumped again after the write, and true is returned whatever the
		// update count.
		return true;
	}

	public boolean addAndReceiveVideoFile(InputStream data, String filename, String albumArtist,
										  String album, long filesize) {

		ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
		Uri collection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			collection =
					MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		// Create new video details and write it out
		ContentValues songDetails = new ContentValues();
		songDetails.put(MediaStore.Video.Media.DISPLAY_NAME,
				filename);
		// Videos use the same "Music/synctunes/<artist>/<album>/" layout as audio, but no earlier
		// entry is removed before the insert.
		songDetails.put(MediaStore.Video.Media.RELATIVE_PATH,
				String.format("Music/synctunes/%s/%s/", relativePathSegment(albumArtist),
						relativePathSegment(album)));
		songDetails.put(MediaStore.Video.Media.IS_PENDING, 1);
		Uri uri = contentResolver.insert(collection,
				songDetails);
		byte[] buffer = new byte[256000];
		try (OutputStream os = contentResolver.openOutputStream(uri, "rw")) {
			long bytesRead = 0;
			int read;
			while(bytesRead != filesize) {
				read = data.read(buffer, 0, 256000);
				if (read >= 0) {
					os.write(buffer, 0, read);
					bytesRead += read;
				} else {
					Log.d("TEST API 33 MEDIA", String.format("Warning() read returned -1"));
					break;
				}
			}
			os.flush();
		} catch(Exception e) {
			contentResolver.delete(uri, null, null);
			throw new RuntimeException(e);
		}
		songDetails.clear();
		songDetails.put(MediaStore.Video.Media.IS_PENDING, 0);
		int rowsUpdated = contentResolver.update(uri, songDetails,
				null, null);
		Log.v("API33", Integer.toString(rowsUpdated));
		return true;
	}

	//Find an audio media with the supplied name and delete it
	public int removeAudioMedia(String artist, String album, String filename ) {
		int res;
		// Returns 0 when no match is found; otherwise the delete goes to the item URI of the first
		// match and is further limited by the name pattern below.
		Uri collectionUri = getUriFromDisplayName(artist, album, filename);
		if (collectionUri == null) {
			return 0;
		}
		ContentResolver cr = context.getApplicationContext().getContentResolver();

		// The name is split at its last dot, so "song.mp3" gives "song" and the pattern "song%".
		// The number of deleted rows is returned.
		res = cr.delete(collectionUri, MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?",
				new String[] { filename.split("\\.(?=[^\\.]+$)")[0]+"%" });
		return res;
	}

	public boolean doesMediaAudioExist(String albumArtist, String album, String filename) {
		// True when getUriFromDisplayName finds at least one row.
		Uri uri = getUriFromDisplayName(albumArtist,album,filename);
		if (uri != null) {
			return true;
		} else {
			return false;
		}
	}

	//find an audio media with the supplied filename
	//returns a content Uri of the media or null if not found
	public Uri getUriFromDisplayName(String artist, String album, String filename) {
		printMediaTable(context);
		final String[] projection = new String[]{
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.RELATIVE_PATH };
		String selectionClause = "";
		Cursor cursor;
		ContentResolver resolver =
				context.getContentResolver();
		Uri collection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			collection =
					MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		// The name is matched by LIKE with no wildcards added, while the path may have anything
		// around "synctunes/<artist>/<album>". Artist "A" and album "B" give "%synctunes/A/B%",
		// which also matches an album folder "Bc".
		selectionClause =  MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?" +
				" AND " + MediaStore.Audio.Media.RELATIVE_PATH + " LIKE ?";
		cursor = resolver.query(
				collection,
				projection,
				selectionClause,
				new String[] { filename, String.format("%%synctunes/%s/%s%%", relativePathSegment(artist), relativePathSegment(album))},
				null);

		// A null or empty cursor yields null, and the cursor is closed in the empty case.
		if (cursor == null) {
			return null;
		} else if (cursor.getCount() <= 0) {
			cursor.close();
			return null;
		}

		int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		int nameColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
		int dataColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		int pathColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH);

		Uri contentUri;
		Log.v("MEDIASTORE","CHECKING EXISTING MEDIA");
		if (cursor.moveToNext()) {
			long id = cursor.getLong(idColumn);
			String name = cursor.getString(nameColumn);
			String data = cursor.getString(dataColumn);
			String path = cursor.getString(pathColumn);
			contentUri = ContentUris.withAppendedId(
					collection,id);
			// The file-existence check only feeds the log line.
			File newFile =new File(data);
			Log.v("MEDIASTORE", String.format("FOUND-RETURNING %d, %s, %s, %s, file exists = %b",
					id, name,data,path,newFile.exists()));
		} else {
			contentUri = null;
		}
		cursor.close();
		// only the first matching row is used
		return contentUri;

	}

	//delete entries from playlist table
	public int deleteAllPlaylistsWithName(String filename) {
		// This dumps the audio table to the log and has no effect on the deletion.
		printMediaTable(context);
		final String[] projection = new String[]{
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Playlists.DISPLAY_NAME,
				MediaStore.Audio.Playlists.DATA,
				MediaStore.Audio.Playlists.RELATIVE_PATH
		};
		String selectionClause = "";
		int deleted;
		ContentResolver resolver =
				context.getContentResolver();
		Uri collection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			collection =
					MediaStore.Audio.Playlists.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			collection = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		}
		selectionClause =  MediaStore.Audio.Playlists.DISPLAY_NAME + " LIKE ?" +
				" AND " + MediaStore.Audio.Playlists.RELATIVE_PATH + " LIKE ?";
		// "mix.m3u" becomes "mix.%" together with the path pattern "%synctunes%", so any playlist
		// named "mix" with any extension, in a path containing "synctunes", is deleted. The count
		// of deleted rows is returned.
		deleted = resolver.delete(
				collection,
				selectionClause,
				new String[] { filename.split("\\.(?=[^\\.]+$)")[0]+".%" , "%synctunes%"});
		return deleted;
	}

	//print the contents of the media table
	public static void printMediaTable(Context context) {
		final String[] projection = new String[]{
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.RELATIVE_PATH
		};
		String selectionClause = "";
		// LIKE "%" matches every row whose DISPLAY_NAME is not null.
		selectionClause =  MediaStore.Audio.Media.DISPLAY_NAME + " like ?";
		String[] selectionArgs={"%"};

		Cursor cursor;
		ContentResolver resolver =
				context.getContentResolver();
		Uri collection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			collection =
					MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		cursor = resolver.query(
				collection,
				projection,
				selectionClause,
				selectionArgs,
				null);

		if (cursor == null) {
			return;
		} else if (cursor.getCount() < 1) {
			cursor.close();
			return;
		}

		int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		int nameColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
		int dataColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		int pathColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH);

		Log.v("MEDIASTORE","DUMPING MEDIA STORE AUDIO");
		// Logs one line per row with the id, name, data path, relative path and whether that file
		// exists on disk.
		while (cursor.moveToNext()) {
			long id = cursor.getLong(idColumn);
			String name = cursor.getString(nameColumn);
			String data = cursor.getString(dataColumn);
			String path = cursor.getString(pathColumn);
			File newFile =new File(data);
			Log.v("MEDIASTORE", String.format("%d, %s, %s, %s, file exists = %b",
					id, name,data,path,newFile.exists()));
		}
		cursor.close();
	}

	//print the contents of the playlists table
	public static void printPlaylistTable(Context context) {
		// The Audio.Media column constants name the same shared MediaStore columns as the
		// Playlists ones, so this projection works against the playlists collection.
		final String[] projection = new String[]{
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.RELATIVE_PATH
		};
		String selectionClause = "";
		selectionClause =  MediaStore.Audio.Playlists.DISPLAY_NAME + " like ?";
		String[] selectionArgs={"%"};

		Cursor cursor;
		ContentResolver resolver =
				context.getContentResolver();
		Uri collection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			collection =
					MediaStore.Audio.Playlists.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			collection = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		}
		cursor = resolver.query(
				collection,
				projection,
				selectionClause,
				selectionArgs,
				null);

		if (cursor == null) {
			return;
		} else if (cursor.getCount() < 1) {
			cursor.close();
			return;
		}

		int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		int nameColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
		int dataColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		int pathColumn =
				cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH);

		Log.v("MEDIASTORE","DUMPING MEDIA STORE AUDIO");
		while (cursor.moveToNext()) {
			long id = cursor.getLong(idColumn);
			String name = cursor.getString(nameColumn);
			String data = cursor.getString(dataColumn);
			String path = cursor.getString(pathColumn);
			File newFile =new File(data);
			// Uses the same dump format as printMediaTable, but under its own log tag.
			Log.v("MEDIASTORE_PLAYLISTS", String.format("%d, %s, %s, %s, file exists = %b",
					id, name,data,path,newFile.exists()));
		}
		cursor.close();
	}

	
	
}
