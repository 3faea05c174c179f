/*
 * Runs one batch of media changes on a background thread. Queued deletions run first, then queued
 * insertions, then playlists. Files are routed by MIME type to MediaScanner's song or video
 * methods. Lists are filled through scanNewMedia, deleteMedia and newPlaylists before the thread
 * starts. While run() works, an ongoing notification with id 10 is shown; it is cancelled at the
 * end or as soon as a stop is seen.
 */
package cyledex.net.service;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswireless.Utils;

public class MediaScannerRunnable implements Runnable {
	private List<String> newItems = new ArrayList<String>();
	private List<String> deleteditems = new ArrayList<String>();
	private Context context = null;
	/**
	 * volatile so that requestStop called on another thread is seen by the loops, which check it
	 * before each file.
	 */
	private volatile boolean stop = false;
	private List<String> newPlaylitsts = new ArrayList<String>();
	MediaScanner scanner = null;

	public MediaScannerRunnable( Context ctx ) {
		context = ctx;
		scanner = new MediaScanner(ctx);
	}

	/**
	 * addAll copies the elements, so the caller may clear its own list once this returns.
	 */
	public void scanNewMedia( List<String> items ) {
		newItems.addAll(items);
	}

	public void deleteMedia( List<String> items ) {
		deleteditems.addAll(items);
	}
	
	public void newPlaylists( List<String> items ) {
		newPlaylitsts.addAll(items);
	}
	
	private void cancelNotification() {
		NotificationManager mNotifyMgr =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(10);
	}

	private void createNotification(String message) {
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(context)
			    .setSmallIcon(android.R.drawable.ic_menu_rotate)
			    .setContentTitle("Scanning media")
			    .setContentText(message);

		NotificationManager mNotifyMgr =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(10, mBuilder.build());
	}
	
	public void reset() {
		newItems.clear();
		deleteditems.clear();
		stop = false;
	}

	/**
	 * Sets only this runnable's flag; the check happens before each deleted or new file, not
	 * during playlist processing.
	 */
	public void requestStop() {
		stop = true;
	}

	@Override
	public void run() {
		createNotification( "scanning...");
		
		for (String file : deleteditems) {
			if (stop) {
				cancelNotification();
				return;
			}

			// A file whose type contains neither "audio/" nor "video/" is left alone.
			if (Utils.getMimeType(file).contains("audio/")) {
				scanner.deleteSong(file);
			}

			if (Utils.getMimeType(file).contains("video/")) {
				scanner.deleteVideo(file);
			}
		}

		for (String file : newItems) {
			if (stop) {
				cancelNotification();
				return;
			}

			if (Utils.getMimeType(file).contains("audio/")) {
				scanner.insertSong(file, "", "", "");
			}

			if (Utils.getMimeType(file).contains("video/")) {
				scanner.insertVideo(file, "", "", "");
			}
		}

		// Playlists run after the inserts so that getSongId can find songs added earlier in this
		// same batch.
		scanner.processPlaylists(newPlaylitsts);

		cancelNotification();
	}
}
