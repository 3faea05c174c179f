/*
 * Collects file names reported by sync events into four pending lists: playlists (".m3u") and
 * other media, each split into added and removed, with ".jpg" names ignored. When a
 * connection-closed event arrives, each non-empty list is sent to the scanner thread's Handler as
 * its own message, and then all lists are emptied. The lists are the only state kept between
 * events, so one batch covers everything reported since the previous close.
 */
package cyledex.net.synctuneswirelessnew.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to events from WirelessSyncServer and queues up changes to the 
 * media store for processing in the MediaScannerThread.
 *  
 */
public class MediaUpdater implements WirelessSyncServer.SyncServerListener {
	private Context context = null;
	private MediaScannerThread msThread;
	
	private List<String> removedPlaylists = new ArrayList<String>();
	private List<String> removedMusicFiles = new ArrayList<String>();
	private List<String> newPlaylists = new ArrayList<String>();
	private List<String> newMusicFiles = new ArrayList<String>();
	
	public MediaUpdater(Context context, MediaScannerThread msThread) {
		this.context = context;
		this.msThread = msThread;
	}
	
	/**
	 * Received and refreshed files are both treated as new, and any other status is ignored.
	 */
	public void onSyncEvent(SyncEvent e) {
		switch (e.getStatus()) {
			case REMOVED: 			insertRemovedFile(e.getParam()); break;
			case RECEIVED:
			case REFRESH_EXISTING: 	insertNewFile(e.getParam()); break;
			case CONN_CLOSED: 		updateMediaCache(); break;
			default: break;
		}
	}
	
	private void updateMediaCache() {
		if (removedPlaylists.size() > 0 || removedMusicFiles.size() > 0 ||
			newMusicFiles.size() > 0 || newPlaylists.size() > 0) {
			//media changed, notify scanner thread
			forwardMediaForScanning();
		}
			
		// Runs whether or not anything was forwarded. If forwarding throws because the scanner is
		// not running, this line is never reached and the lists keep their names until the next
		// close.
		clearCache();
	}
	
	private void clearCache() {
		removedPlaylists.clear();
		removedMusicFiles.clear();
		
		newMusicFiles.clear();
		newPlaylists.clear();
	}

	private void sendScannerMessage(MediaScannerThread.ScanMessage.ScanType scanType, String paramName,
			List<String> files) {
		Message message = msThread.getHandler().obtainMessage();
		Bundle bunble = new Bundle();
		// The list is copied because the caller clears its own lists right after sending, while
		// the scanner thread reads the Bundle later.
		ArrayList<String> strList = new ArrayList<String>(files.size());
		strList.addAll(files);
		
		bunble.putStringArrayList(paramName, strList);
    	message.what = scanType.getValue();
    	message.setData(bunble);
    	msThread.getHandler().sendMessage(message);
	}
	
	private void forwardMediaForScanning() {
		if (!msThread.isAlive() || msThread.getHandler() == null)
			throw new RuntimeException("ScannerThread is not running..");
		
		// Messages go out in the order removed playlists, new media, removed media, new playlists,
		// and each type is sent only when its list has entries.
		if (removedPlaylists.size() != 0)
			sendScannerMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_REMOVED_PLAYLISTS,
				"playlistfiles", removedPlaylists);
			
		if (newMusicFiles.size() != 0)
			sendScannerMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_NEW_MEDIAFILES,
				"mediafiles", newMusicFiles);

		if (removedMusicFiles.size() != 0)
			sendScannerMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_REMOVED_MEDIAFILES,
				"mediafiles", removedMusicFiles);

		if (newPlaylists.size() != 0)
			sendScannerMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_NEW_PLAYLISTS,
				"playlistfiles", newPlaylists);
	}
			  
	private void insertNewFile(String filename) {
		// Adding a playlist name also cancels an earlier removal of it in the same batch, so
		// removing and then receiving "a.m3u" leaves it only in newPlaylists.
		if (filename.endsWith(".m3u")) {
			newPlaylists.add(filename);
			//remove if is already in removed list
			removedPlaylists.remove(filename);
		} else if ( filename.endsWith(".jpg") ) {
				//do nothing - ignore for now
		} else {
			newMusicFiles.add(filename);
			//remove if is already in removed list
			removedMusicFiles.remove(filename);
		}
	}
	
	private void insertRemovedFile(String filename) {
		if (filename.endsWith(".m3u"))  {
			removedPlaylists.add(filename);
			//remove if is already in new list
			newPlaylists.remove(filename);
		} else if ( filename.endsWith(".jpg") ) {
			//do nothing - ignore for now
		} else {
			removedMusicFiles.add(filename);
		}
	}
}
