/*
 * Runs the wireless sync endpoint as an Android service. onCreate builds a WirelessSyncServer on
 * its own thread, a UDP announcer thread, a media scanner thread and Wi-Fi and CPU locks, and
 * onDestroy stops and joins them in turn. Server events go through SyncEventBroadcaster, which
 * posts them to the handler made in onCreate, re-broadcasts them as intents and passes them to
 * onSyncEvent. That method updates the foreground notification, the live audio counts and the
 * static last event that isSyncing reads. Scan requests from bound clients become messages on the
 * scanner thread's handler.
 */
package cyledex.net.synctuneswirelessnew.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import cyledex.net.synctuneswirelessnew.MainActivity;
import cyledex.net.synctuneswirelessnew.R;
import cyledex.net.synctuneswirelessnew.common.AppStatPrefs;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.BinderInterface.SyncServiceInterface;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.SyncEvent;
import cyledex.net.synctuneswirelessnew.service.mediastore.GenericMediaHandler;
import cyledex.net.synctuneswirelessnew.service.mediastore.ILiveMediaCounter;
import cyledex.net.synctuneswirelessnew.service.mediastore.MediaScannerAndHandler;
import cyledex.net.synctuneswirelessnew.service.subscription.SubscriptionAllowance;
import cyledex.net.synctuneswirelessnew.service.syncstats.SyncStatsManager;
import cyledex.net.synctuneswirelessnew.service.sysinfohelper.SysInfoGetter;

import org.json.JSONObject;

public class SyncService extends Service implements ILiveMediaCounter, SyncServerListener, SyncServiceInterface {
    private final static String COMPONENT = "SYNCTUNES_SyncService";
    /**
     * Android 10 is the dividing line: below it, a MediaUpdater listener and GenericMediaHandler
     * are used; from it on, MediaScannerAndHandler.
     */
    private static int Scoped_Storage_APILevel = Build.VERSION_CODES.Q;
    /**
     * Keeps repeated onStartCommand calls from posting the foreground notification again.
     */
    private boolean isForeground;
    public final static String BRODCAST_ACTION = "cyledex.net.syncwifiservice";
    private static Handler handler;
    /**
     * Static, so isSyncing can read it without a service instance; onSyncEvent overwrites it with
     * each event it handles.
     */
    private static SyncEvent lastSyncEvent; //global static
    /**
     * Set only by startForeGroundNew and reused by getNotification, so updated notifications open
     * the same activity.
     */
    PendingIntent pendingIntent;
    private static final String NOTIFICATION_MESSAGE = "Ready to sync iTunes";
    private static final String NOTIFICATION_CHANNEL_ID = "synctunes_id";
    private WirelessSyncServer server =null;
    private MediaUpdater mediaUpdater = null;
    private Thread threadServer = null;
    private Settings settings = null;
    private SyncEventBroadcaster syncEventBroadcaster = new SyncEventBroadcaster();
    private WifiLocker wifiLoccker = new WifiLocker();
    private Multicastserver multicaster = null;
    private Thread threadMulticaster = null;
    private AppStatPrefs appStatPrefs = null;
    MediaScannerThread msThread = null;

    /**
     * Hands this service to bound clients, which reach the scan and stats methods through
     * SyncServiceInterface.
     */
    IBinder mBinder = new BinderInterface.SyncServiceBinder(this);

    SyncStatsManager syncStatsManager = null;

    public void onCreate() {
        //Create all the sutff necessary to run
        appStatPrefs = new AppStatPrefs(this);
        server = new WirelessSyncServer(this, new SysInfoGetter(this));
        server.addSyncListener(syncEventBroadcaster); //add our broadcaster as listener
        this.msThread = new MediaScannerThread(this);
        if (Build.VERSION.SDK_INT < Scoped_Storage_APILevel) {
            mediaUpdater = new MediaUpdater(this, this.msThread);
            server.addSyncListener(this.mediaUpdater);
        }
        threadServer = new Thread(server, "WirelessSyncServer Thread");
        // onCreate runs on the main thread, so events posted to this handler run on the main
        // looper; it must exist before SyncStatsManager on the next lines receives it.
        handler = new Handler(); //creates on the calling thread looper
        multicaster = new Multicastserver(getString(R.string.app_name));
        // This thread object is never started; startMulticaster replaces it with a fresh Thread
        // after init succeeds.
        threadMulticaster = new Thread(multicaster, "Synctunes Multicaster thread");
        this.syncStatsManager = new SyncStatsManager(this, handler);
        settings = new Settings(this);
        server.setPort(settings.port());
        // The server gets the path with a trailing slash, while msThread later gets the raw
        // setting.
        String syncPath = settings.getSyncPath()+"/";
        server.setSyncPath(syncPath);
        SubscriptionAllowance subacl = new SubscriptionAllowance(this, this);
        GenericMediaHandler medhandler =  null;
        if (Build.VERSION.SDK_INT < Scoped_Storage_APILevel) {
            medhandler = new GenericMediaHandler(syncPath, settings.syncFolderName(), subacl);
        } else {
            medhandler = new MediaScannerAndHandler(this, syncPath, settings.syncFolderName(), subacl);
        }
        server.setMediaHandler(medhandler);
        // The port, path and media handler are set before this start, so the server thread begins
        // with them in place.
        threadServer.start();
        startMulticaster();
        msThread.setSyncDir(settings.getSyncPath());
        msThread.addStatsListener(syncStatsManager);
        msThread.start();
        // Holds Wi-Fi and a partial wake lock for the whole service lifetime; releaseLock in
        // onDestroy undoes this.
        this.wifiLoccker.applyLock();
    }

    public void onDestroy() {
        // Stopping and then interrupting the server is what lets threadServer.join below return.
        server.stop();
        threadServer.interrupt();
        this.wifiLoccker.releaseLock();
        try {
            threadServer.join();
            server.removeSyncListener(syncEventBroadcaster);
            server.removeSyncListener(mediaUpdater);
            stopMulticaster();
        } catch (InterruptedException ie) {
            Log.d(COMPONENT, "onDestroy() - Join interrupted");
        }
        if (this.msThread != null) {
            Handler handler = msThread.getHandler();
            if (handler != null) {
            // quitSafely lets the scanner's looper finish messages already due and then exit, so
            // msThread.join can return.
            handler.getLooper().quitSafely();
            }
            try {
            msThread.join();
            msThread.removeStatsListener(this.syncStatsManager);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        //Run as a foreground service with a permanent notification
        if (!isForeground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeGroundNew();
            } else {
                startForeGroundOld();
            }
            isForeground = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed; isForeground
        // then starts false again in the new instance.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = "Sync iTunes Service";
            String description = "Ready for connection from desktop app";
            // IMPORTANCE_HIGH sets this channel's behaviour on API 26 and later; the PRIORITY_LOW
            // that getNotification sets does not override it there.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = SyncServiceApi.createNotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private void startForeGroundNew() {
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("extra", "value");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1019 and FLAG_UPDATE_CURRENT make repeated calls reuse one PendingIntent;
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        pendingIntent = PendingIntent.getActivity(this, 1019, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notificationBuilder = SyncServiceApi.createNotificationBuilder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name)).setContentText(NOTIFICATION_MESSAGE)
                .setSmallIcon( R.drawable.ic_service).setContentIntent(pendingIntent).setTicker("ticker");
        Notification notification = notificationBuilder.build();
        // API 34 and later require a foreground service type, here data sync, to be passed with
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE /* 34 */) {
            SyncServiceApi.startForegroundCompat(
                    this,
                    1,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            );
        } else {
            startForeground(1, notification);
        }
        startForeground(1, notification);
    }

    /**
     * Reuses notification id 1, the same as startForeground, so the ongoing notification is
     * replaced rather than a second one added; nothing is shown below API 26.
     */
    private void updateNotification(final String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = getNotification(text);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(1, notification);
        }
    }
    private Notification getNotification(final String text) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Synctunes Sync Service")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle() .bigText(text))
                .setSmallIcon(R.drawable.ic_service).setPriority(Notification.PRIORITY_LOW)
                .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        return b.build();
    }

    private void startForeGroundOld() {
        int icon = R.drawable.ic_service;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(icon);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("iTunes Sync Service");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("extra", "value");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This local variable shadows the field, so the field stays null on this pre-O path;
        // updateNotification only runs on O and later, so it does not read that field here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1019, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        startForeground(1, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    /**
     * Posting to the handler moves the intent broadcast and SyncService.onSyncEvent onto the
     * looper of the thread that ran onCreate, whatever thread the server reports from.
     */
    private class SyncEventBroadcaster implements SyncServerListener { //we can re-brodcast the event to activities bound to the service still running even if not bound

        private final String COMPONENT = "EventForwarder";
        @Override
        public void onSyncEvent(final SyncEvent event) {
            Log.d(COMPONENT, String.format("Forwarding New sync event %s", event.toString()));
            handler.post(new Runnable() {
                 public void run() {
                     Intent intent = new Intent(BRODCAST_ACTION);
                     // Receivers get the status as its enum ordinal, so reordering
                     // SyncServerListener.Status changes the numbers they see.
                     intent.putExtra("status", event.getStatus().ordinal());
                     intent.putExtra("param", event.getParam());
                     sendBroadcast(intent);
                     SyncService.this.onSyncEvent(event);
                 }
            });
        }
    }

    private class WifiLocker {
        private WifiManager.WifiLock lock = null;
        private PowerManager.WakeLock wakeLock = null;
        void applyLock() {
            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // A high-performance Wi-Fi lock keeps the radio fully active while the server waits
            // for the desktop app.
            this.lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LockTag");
            this.lock.acquire();
            android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY,
                    android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off so the server and
            // multicaster threads keep working.
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Howaya");
            this.wakeLock.acquire();
        }

        void releaseLock() {
            // The null checks let releaseLock run even when applyLock never acquired its locks.
            if (lock != null) lock.release();
            if (wakeLock != null) wakeLock.release();
        }
    }

    private class Multicastserver implements Runnable {
         private final static String COMPONENT = "SYNCTUNES_MULTICASTER";
         /**
          * Upper bound of the random pause between announcements, in milliseconds.
          */
         private long FIVE_SECONDS = 5000L;
         private DatagramSocket socket = null;
         private String strPackageName = "";
         /**
          * Cleared by stop(); the loop also ends when an interrupt breaks its sleep.
          */
         private boolean loop = true;
         String appName;
         public Multicastserver(String name) {
             this.appName = name;
         }

         public void init() throws SocketException {
             int counter = 0;
             int increment = 1;
             // try up to five consecutive ports starting at 4447
             while (true) {
                 try {
                     // For example, if 4447 and 4448 are taken, the socket binds to 4449; after a
                     // failure at 4451, counter plus one reaches 5 and the exception is rethrown.
                     socket = new DatagramSocket(4447 + counter);
                     break;
                 } catch (SocketException e) {
                     if (counter + increment >= 5) {
                         throw e;
                     }
                     counter += increment;
                 }
             }
             this.strPackageName = getPackageName();
             this.loop = true;
         }

         public void stop() {
             this.loop = false;
         }

         @Override
         public void run() {
             Log.d(COMPONENT, "Started to run..");
             try {
                 // The JSON is rebuilt on each pass, so a changed Wi-Fi IP or port setting shows
                 // up in the next announcement.
                 while (this.loop) {
                     JSONObject message = new JSONObject();
                     message.put("ip", Utils.getWifiIp(SyncService.this));
                     message.put("port", SyncService.this.settings.port()); //get port from settings
                     message.put("device", Build.DEVICE);
                     message.put("brand", Build.BRAND);
                     message.put("product", Build.MANUFACTURER + "/" + Build.PRODUCT+"/"+this.appName);
                     message.put("package", this.strPackageName);
                     byte[] sendData = message.toString().getBytes();
                     InetAddress inetAddress = InetAddress.getByName(SyncService.this.settings.multicastAddress());
                     // The announcement always goes to UDP port 4446 at the configured multicast
                     // address, whatever local port init bound.
                     DatagramPacket packet = new DatagramPacket(sendData, sendData.length, inetAddress, 4446);
                     try {
                         if (!message.get("ip").equals("0.0.0.0")) {
                            this.socket.send(packet);
                         }
                     } catch (SocketException se) {
                         Log.d(COMPONENT, String.format("%s", se.toString()));
                     }
                     // Sleeps a random time from 0 up to 5000 ms; the interrupt from
                     // stopMulticaster breaks this sleep and lands in the outer catch.
                     Thread.sleep((long) (Math.random() * this.FIVE_SECONDS));
                 }
             } catch (Exception e) {
                 Log.d(COMPONENT, String.format("Exception occured %s", e.toString()));
             }
             Log.d(COMPONENT, "Closing sock..");
             // Reached on every loop exit, so the socket from init is closed when the thread ends.
             this.socket.close();
         }
    }

    private void stopMulticaster() {
        if (multicaster != null) {
            multicaster.stop();
            // The interrupt is needed along with stop(), because the loop flag is only checked
            // after the sleep ends.
            threadMulticaster.interrupt();
            try {
                threadMulticaster.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startMulticaster() {
        if (multicaster != null) {
            // The thread from onCreate was never started, so on a first call this check passes.
            if (threadMulticaster != null && threadMulticaster.isAlive()) {
                throw new RuntimeException("Thread multicaster still alive..");
            }
            try {
                multicaster.init();
                threadMulticaster = new Thread(multicaster, "Synctunes-Multicaster");
                threadMulticaster.start();
            } catch (SocketException ex) {
                // If init fails on all five ports, the service keeps running without
                // announcements.
                Log.d(COMPONENT, String.format("SocketException occured : %s", ex.toString()));
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean rescanExistingMedia() {
        return sendScanMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_ALL_EXISTING, "scanDir", settings.getSyncPath());
    }

    @Override
    public boolean removeAllRedundantMedia() {
        return sendScanMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_ALL_REDUNDANT, "scanDir", settings.getSyncPath());
    }

    @Override
    public boolean requestSyncStats() {
        return sendScanMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_PUBLISH_STATS, "scanDir", settings.getSyncPath());
    }

    public boolean sendScanMessage(MediaScannerThread.ScanMessage.ScanType scanType, String key, String value) {
        // Returns false when the scanner thread is missing or has ended; otherwise the scan type
        // becomes the message's what value and the key/value pair travels in its data bundle.
        if (!(this.msThread == null || !this.msThread.isAlive())) {
            Handler handler = this.msThread.getHandler();
            Message msg = handler.obtainMessage(scanType.getValue());
            Bundle bundle = new Bundle();
            if (key != null) {
                bundle.putString(key, value);
            }
            msg.setData(bundle);
            handler.sendMessage(msg);
            return true;
        }
        return false;
    }

    @Override
    public int getMediaCountInMediaStore() {
        return syncStatsManager.getApproximateLiveNetAudio();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        SyncServiceApi.stopForegroundCompat(this, STOP_FOREGROUND_REMOVE);
        this.stopSelf(startId);
    }

    /**
     * For example, a last status of RECEIVING gives true; READY, STOPPED, CONN_CLOSED or no event
     * yet gives false.
     */
    public static boolean isSyncing() {
        SyncEvent lastEvent = lastSyncEvent();
        if (lastEvent == null) return false;
        SyncServerListener.Status lastStatus = lastEvent.getStatus();
        return !(lastStatus == SyncServerListener.Status.READY ||
                lastStatus == SyncServerListener.Status.STOPPED ||
                lastStatus == SyncServerListener.Status.CONN_CLOSED);
    }

    public static SyncEvent lastSyncEvent() {
        Log.d(COMPONENT, String.format("lastSyncEvent() : %s", lastSyncEvent != null ? lastSyncEvent.toString() : ""));
        return lastSyncEvent;
    }

    private static SyncEvent setLastSyncEvent(SyncEvent lastSyncEvent) {
        return SyncService.lastSyncEvent = lastSyncEvent;
    }

    /**
     * Runs on the handler's looper via SyncEventBroadcaster; statuses not listed change nothing
     * but are still stored as the last event.
     */
    public void onSyncEvent(SyncEvent event) {
        switch (event.getStatus()) {
            case READY:
                // Each READY asks the scanner thread to publish sync stats before the notification
                // shows the listening port.
                requestSyncStats();
                updateNotification(String.format("Waiting for SyncTunes on Windows/macOS to sync on port %s..", event.getParam()));
                break;
            case FAILSTART:
            case STOPPED:
                 Log.d(COMPONENT,"onSyncEvent - stopSelf()");
                 // Both a failed server start and a stop end the whole service, which leads to
                 // onDestroy tearing down the other threads.
                 stopSelf();
                 break;
            case SYNCED:
                appStatPrefs.incrementSyncCount();
                break;
            case REMOVED:
            case RECEIVED:
                updateSyncStatsLiveMediaCount(event);
                break;
            case RECEIVING:
                updateNotification(String.format("Receiving from Windows/macOS media file %s", event.getParam()));
                break;
        }
        setLastSyncEvent(event);
    }

    /**
     * For example, RECEIVED "song.mp3" adds one to the live audio count, while RECEIVED
     * "cover.jpg" or REMOVED "list.m3u" leaves it unchanged; both branches use the same suffix
     * test, written in two forms.
     */
    private void updateSyncStatsLiveMediaCount(SyncEvent event) {
        if (event.getStatus() == SyncServerListener.Status.REMOVED) {
            if (!event.getParam().endsWith("jpg") && !event.getParam().endsWith("m3u")) {
                syncStatsManager.decrementLiveSyncingAudioCount();
            }
        } else if(event.getStatus() == SyncServerListener.Status.RECEIVED) {
            if (!(event.getParam().endsWith("jpg") || event.getParam().endsWith("m3u"))) {
                syncStatsManager.incrementLiveSyncingAudioCount();
            }
        }
    }
}
