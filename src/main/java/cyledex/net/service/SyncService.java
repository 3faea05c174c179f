package cyledex.net.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import cyledex.net.service.WirelessSyncServer.SyncServerListener;
import cyledex.net.service.WirelessSyncServer.SyncServerListener.SyncEvent;
import cyledex.net.synctuneswireless.MainActivity;
import cyledex.net.synctuneswireless.R;
import cyledex.net.synctuneswireless.Settings;
import cyledex.net.synctuneswireless.Utils;

import org.json.JSONObject;

/**
 * Foreground service that runs the sync server thread, announces itself by multicast until a
 * client connects, and holds wifi and CPU locks while running.
 */
public class SyncService extends Service implements SyncServerListener {
    private static final String COMPONENT = "SYNCTUNES_SyncService";

    private WirelessSyncServer server = null;
    private MediaUpdater mediaUpdater = null;
    private Thread threadServer = null;
    private Settings settings = null;
	private SyncEventBroadcaster syncEventBroadcaster = new SyncEventBroadcaster();
	public static final String BRODCAST_ACTION = "cyledex.net.syncwifiservice";
	private static Handler handler;
	private static SyncEvent lastSyncEvent;
	private WifiLocker wifiLoccker = new WifiLocker();
	private Multicastserver multicaster = null;
	private Thread threadMulticaster = null;

    public SyncService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		 PackageInfo pInfo = null;
		 
		 try {
			 pInfo= getPackageManager().getPackageInfo(getPackageName(), 0);
		 } catch (PackageManager.NameNotFoundException e) {
		     Log.e( COMPONENT, String.format("package not found error %s", e.toString() ) );
		 }

	     // pInfo is null if the package lookup failed.
	     server = new WirelessSyncServer( pInfo );
		 server.addSyncListener(syncEventBroadcaster);

		 // the media updater listens to the server as well
		 mediaUpdater = new MediaUpdater(this);
		 server.addSyncListener(mediaUpdater);

		 threadServer = new Thread(server,"WirelessSyncServer Thread");
		 // Created in onCreate, so it is bound to the main looper. Posted runnables, and the
		 // onSyncEvent calls they make, run on the main thread.
		 handler = new Handler();
		 multicaster = new Multicastserver(); 
		 threadMulticaster = new Thread( multicaster, "Synctunes Multicaster thread");
	}

	@Override
	public void onDestroy() {
		// The server is stopped and the locks released before the join. Listeners are removed and
		// the multicaster stopped only after the server thread has ended. If the join is
		// interrupted, both steps are skipped.
		server.stop();
		threadServer.interrupt();
		wifiLoccker.releaseLock();
		
		try {
			threadServer.join();
			server.removeSyncListener(syncEventBroadcaster);
			server.removeSyncListener(mediaUpdater);
			stopMulticaster();
		} catch (InterruptedException e) {
			Log.d(COMPONENT, "onDestroy() - Join interrupted" );
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
		showNotification();
		settings = new Settings(this);

		server.setPort(settings.port());
		server.setDeviceid( settings.getUid() );
		server.setSyncPath( settings.getSyncPath() + "/" );
		 // start the thread for the first time
		if (threadServer.getState() == Thread.State.NEW) {
			threadServer.start();
			wifiLoccker.applyLock();
		}
		 // we want this service to continue running until it is explicitly stopped, so return sticky.
		return START_STICKY;
	}
	
	private void showNotification() {
		int icon = R.drawable.ic_service;
		NotificationCompat.Builder mBuilder =
		    new NotificationCompat.Builder(this)
		    .setSmallIcon(icon)
		    .setContentTitle(getString(R.string.app_name))
		    .setContentText("iTunes Sync Service");
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("extra", "value");
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// With FLAG_UPDATE_CURRENT, an existing pending intent with request code 1019 gets these
		// extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1019,
			resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		startForeground(1, mBuilder.build());
	}

	private class Multicastserver implements Runnable {
        private static final String COMPONENT = "SYNCTUNES_MULTICASTER";
        private long FIVE_SECONDS = 5000;
        private DatagramSocket socket = null;
        private String strPackageName = "";
        private boolean loop = true;

        public Multicastserver() {
        }

        /**
         * Must run before each start. run() closes the socket at its end, so every restart needs a
         * fresh one.
         */
        public void init() throws SocketException {
        	socket = new DatagramSocket(4446);
        	strPackageName = getPackageName();
        	loop = true;
        }
        
        public void stop() {
        	loop = false;
        }
        
        @Override
        public void run() {
            Log.d( COMPONENT, "Started to run.." );
            
            while( loop ) {
               try {
                  	JSONObject json = new JSONObject();
                  	json.put( "ip", Utils.getWifiIp(SyncService.this) );
                  	// settings is assigned in onStartCommand, which comes before READY starts this
                  	// loop.
                  	json.put( "port", settings.port() );
                  	json.put( "device", android.os.Build.DEVICE );
                  	json.put( "brand", android.os.Build.BRAND );
                  	json.put( "product", android.os.Build.PRODUCT );
                  	json.put( "package", strPackageName );

                    // Math.random() is below 1, so the pause before the next send lies in [0,
                    // 5000) ms.
                    byte[] buf = json.toString().getBytes();
                    InetAddress group = InetAddress.getByName("230.0.0.1");
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, group, 4446);
                    socket.send(packet);
                    
                    // wait a random time of up to five seconds before the next announcement
                    Thread.sleep( (long) (Math.random() * FIVE_SECONDS) );
                } catch (Exception ex ) {
                	Log.d( COMPONENT, String.format("Exception occured %s", ex.toString() ) );
                	break;
                }
            }
            
            Log.d( COMPONENT, "Closing sock.." );
            
            socket.close();
        }
    }
    
    
    private void stopMulticaster() {
    	if( multicaster != null ) {
    		multicaster.stop();
    		// The interrupt cuts the sleep short, so the loop leaves through the catch without
    		// waiting out the pause.
    		threadMulticaster.interrupt();

    		try {
    			threadMulticaster.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	
    	}
    }
    
    private void startMulticaster() {
    	if( multicaster == null ) return;
    	// A new Thread is made on each start, because a Thread object runs only once.
    	if( threadMulticaster != null && threadMulticaster.isAlive() ) throw new RuntimeException("Thread multicaster still alive..");

    	try {
			multicaster.init();
			threadMulticaster = new Thread( multicaster, "Synctunes-Multicaster");
			threadMulticaster.start();
		} catch (SocketException e) {
	        Log.d( COMPONENT, String.format("SocketException occured : %s", e.toString() ) );
			e.printStackTrace();
		}
    }
	
    private class WifiLocker {
    	private WifiManager.WifiLock lock = null;
    	private PowerManager.WakeLock wl = null;
    	
    	void applyLock() {
    		// enable wifi lock
    		int wifilock = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1 ) ? WifiManager.WIFI_MODE_FULL : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
    		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    		lock = wm.createWifiLock( wifilock, "LockTag");
    		lock.acquire();

    		// set wifi to never sleep
    		android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER );
    		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Howaya");
    		wl.acquire();
    	}

    	void releaseLock() {
    		// Precondition: applyLock has run, since both fields are set only there.
    		lock.release(); 
    		wl.release();
    	}
    }
	
	/**
	 * This class waits for new SyncEvents coming. The Server runs in it's own thread and is not able to post events on the UI thread. 
	 * 'onSyncEvent' will be called inside of the server thread so with the help of the Handler class of android a runnable is posted on the handler
	 * of the UI thread. This runnable will execute the code in the
	 * UI-Thread and is able to send the correct events to broadcastListeners.
	 */
	private class SyncEventBroadcaster implements SyncServerListener {
		private final String COMPONENT = "EventForwarder";
		
		@Override
		public void onSyncEvent(final SyncEvent syncEv) {
			Log.d(COMPONENT, String.format("Forwarding New sync event %s", syncEv.toString()) );
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent;
					intent = new Intent( SyncService.BRODCAST_ACTION);
					// Status is sent as its enum ordinal. Receivers must decode it with the same
					// enum order.
					intent.putExtra("status", syncEv.status.ordinal() );
		    		intent.putExtra( "param", syncEv.param );
					sendBroadcast(intent);
					// The service's own handling therefore runs on the main thread, after the
					// broadcast is sent.
					SyncService.this.onSyncEvent(syncEv);
				}
			});
		}
	}
	
	// some helper methods to get last Sync event and sync state:
	public static SyncEvent lastSyncEvent() {
		// Static, so it outlives the service instance. It is null until the first event.
		Log.d( COMPONENT, String.format("lastSyncEvent() : %s", ( lastSyncEvent != null ) ? lastSyncEvent.toString() : ""));
		return lastSyncEvent;
	}
	
	public static SyncEvent setLastSyncEvent(SyncEvent lastSyncEvent) {
		SyncService.lastSyncEvent = lastSyncEvent;
		return lastSyncEvent;
	}
	
	/**
	 * This method receives the sync event which are send from the Server thread. It also receives events from methods being executed in a runnable
	 * and these are posted on the UI thread. This means a class can use a Handler to forward events to another thread and catch this event
	 * with onSyncEvent in the UI-Thread
	 */
	@Override
	public void onSyncEvent(SyncEvent event) {
		switch (event.status) {
        // STOPPED falls through to FAILSTART and also stops the service.
        case STOPPED:
        	
        case FAILSTART:  // if Server was not able to start
        	Log.d( COMPONENT, "onSyncEvent - stopSelf()");
        	SyncService.this.stopSelf();
        	break;
            
        case READY:		
        	Log.d( COMPONENT, "onSyncEvent - stopMulticaster()");
        	// READY starts announcing. CONN_RCVD stops it once a client has connected.
        	SyncService.this.startMulticaster();
        	break;
            
        case CONN_RCVD:		
        	Log.d( COMPONENT, "onSyncEvent - stopMulticaster()");
        	SyncService.this.stopMulticaster();
            break;
		case REFRESH_EXISTING:
			break;
		case REMOVED:
			break;
		default:
			break;
		}

		// Every event is recorded, including those ignored above.
		SyncService.this.setLastSyncEvent(event);
	}
	
}
