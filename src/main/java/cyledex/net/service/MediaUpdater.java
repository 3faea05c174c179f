/*
 * Collects file events from the sync server during a connection and applies them to MediaStore
 * when the connection closes. .m3u files go to the playlist lists, .jpg files are ignored, and
 * everything else counts as media. On CONN_CLOSED, removed playlists and media are deleted by path
 * straight away. New items then trigger a system scan broadcast below API 19, or a
 * MediaScannerRunnable thread from API 19 on. STOPPED ends that thread.
 */
package cyledex.net.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.service.WirelessSyncServer.SyncServerListener;
import cyledex.net.service.WirelessSyncServer.SyncServerListener.SyncEvent;
import cyledex.net.synctuneswireless.Settings;

public class MediaUpdater implements SyncServerListener {
	private Context context = null;
	private List<String> removedPlaylists = new ArrayList<String>();
	private List<String> removedMusicFiles = new ArrayList<String>();
	private List<String> newPlaylists = new ArrayList<String>();
	private List<String> newMusicFiles = new ArrayList<String>();
	/**
	 * The thread of the most recent batch, kept so the next batch can wait for it and STOPPED can
	 * end it.
	 */
	private Thread kitkatScanner = null;
	private MediaScannerRunnable mediaScanner = null;
	
	
	public MediaUpdater(Context ctx) {
		context = ctx;
	}

	@Override
	public void onSyncEvent(SyncEvent event) {
		switch (event.status) {
		case REMOVED:
			insertRemovedFile(event.param);
			break;
		// Refreshed existing files are queued exactly like received ones and are inserted again.
		case REFRESH_EXISTING:
		case RECEIVED:
			insertNewFile(event.param);
			break;
		case CONN_CLOSED:
			updateMediaCache();
			break;
		case STOPPED:
			stopScannerThread();
			break;
		default:
			break;
		}
	}

	private void updateMediaCache() {

		if (removedPlaylists.size() > 0) {
			String[] filewithpath = removedPlaylists
					.toArray(new String[removedPlaylists.size()]);
			RemoveMediaForPaths(
					filewithpath,
					context,
					android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
		}

		if (removedMusicFiles.size() > 0) {
			String[] filewithpath = removedMusicFiles
					.toArray(new String[removedMusicFiles.size()]);
			// From API 19 these files are also handed to the scanner thread, which deletes them
			// again by path.
			RemoveMediaForPaths(
					filewithpath,
					context,
					android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}

		// A batch with only removals ends after the deletions above and starts no scanner thread.
		if (newMusicFiles.size() > 0 || newPlaylists.size() > 0) {
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )  {
				Settings settings = new Settings( context );
				Intent i = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory()));
				context.sendBroadcast(i);
				i = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ settings.getSdPath()));
				context.sendBroadcast(i);
			} else {
				// let the previous scanner thread finish its batch
				if( kitkatScanner != null ) {
					try {
						// Blocks the caller until the previous batch's thread finishes, so batches
						// normally do not overlap; if this wait is interrupted, the new thread
						// starts anyway.
						kitkatScanner.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// start new and update media
				this.startScannerThread();
			}
		}

		// Clearing is safe after startScannerThread because the runnable copied the lists with
		// addAll. The lists are cleared on every path, including below API 19.
		removedPlaylists.clear();
		removedMusicFiles.clear();
		newMusicFiles.clear();
		newPlaylists.clear();
	}


	/**
	 * A fresh runnable is created for each batch and gets this batch's new, removed and playlist
	 * files.
	 */
	private void startScannerThread() {
		mediaScanner = new MediaScannerRunnable( context );
		mediaScanner.scanNewMedia(newMusicFiles);  
		mediaScanner.deleteMedia(removedMusicFiles);
		mediaScanner.newPlaylists( newPlaylists );
		kitkatScanner = new Thread(mediaScanner,"KitKatScannerThread" );
	    kitkatScanner.start();
	}
	

	/**
	 * Requests a stop, then interrupts the scanner thread and joins it. If the caller's own join
	 * is interrupted, the loop tries again until the thread is dead.
	 */
	private void stopScannerThread() {
		// stop MediaScanner Thread
		if( kitkatScanner == null ) return;
		
		if( kitkatScanner != null ) {
			if (!kitkatScanner.isAlive()) return;
			
			mediaScanner.requestStop();
			
			while( kitkatScanner.isAlive()) {
				try {
					kitkatScanner.interrupt();
					kitkatScanner.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receiving a playlist cancels any removal of it queued earlier in this batch. Media paths are
	 * appended even if already queued.
	 */
	private void insertNewFile(String file) {
		// discard jpg files
		if (file.endsWith(".m3u")) {
			newPlaylists.add(file);
			removedPlaylists.remove(file);
		} else if (file.endsWith(".jpg")) {
			// nothing;
		} else {
			newMusicFiles.add(file);
		}
	}
	
	private void insertRemovedFile(String file) {
		// discard jpg files
		if (file.endsWith(".m3u")) {
			removedPlaylists.add(file);
		} else if (file.endsWith(".jpg")) {
			// nothing;
		} else {
			// Removing from newMusicFiles drops a file that was received and then removed within
			// one batch.
			removedMusicFiles.add(file);
			// a file received earlier in the same batch is not inserted again
			newMusicFiles.remove(file);
		}
	}

	/**
	 * Builds one "DATA=?" clause per path, joined by OR (two paths give "_data=? OR _data=?"), and
	 * binds the paths as arguments. It queries the matching ids, then deletes each row through its
	 * id Uri. A null or empty array returns before any query.
	 */
	public static void RemoveMediaForPaths(String[] filesWithPath,
			Context context, android.net.Uri contentUri) {
		String[] projection = { MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DATA };

		if (filesWithPath == null || filesWithPath.length == 0)
			return;

		StringBuilder where = new StringBuilder();
		for (String file : filesWithPath) {
			if (where.length() != 0)
				where.append(" OR ");
			where.append(MediaStore.MediaColumns.DATA + "=?");
		}

		Cursor files = context.getContentResolver().query(contentUri, projection,
				where.toString(), filesWithPath, null);
		files.moveToFirst();

		while (!files.isAfterLast()) {
			int columnIndex = files
					.getColumnIndex(MediaStore.MediaColumns._ID);
			int itemId = files.getInt(columnIndex);
			Uri deleteUri = ContentUris.withAppendedId(contentUri, itemId);
			context.getContentResolver().delete(deleteUri, null, null);
			files.moveToNext();
		}

		files.close();
	}
}
