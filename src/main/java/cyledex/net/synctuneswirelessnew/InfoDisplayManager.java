/*
 * Gathers wifi, sync service, storage, installed-package and subscription state and turns it into
 * an IP panel and a list of status cards in a RecyclerView. The constructor only builds the
 * message templates; init then creates the adapter, reads the current state, draws once and starts
 * the wifi and sync-stats receivers that call back here. Each state-changing callback updates
 * fields and calls refresh, which redraws both the panel and the list. free stops the receivers
 * and drops references, and after that refresh does nothing.
 */
package cyledex.net.synctuneswirelessnew;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.application.MyApplication;
import cyledex.net.synctuneswirelessnew.common.AndroidBillingClientWrapperEX;
import cyledex.net.synctuneswirelessnew.common.RVAdapter;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.SubscriptionStore;
import cyledex.net.synctuneswirelessnew.common.SyncStatsBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.common.UIMessage;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.common.WifiConnectionReporter;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;

/*
    This class manages all the elements that are display in various parts of the UI
    It colates information and updates the UI
 */
public class InfoDisplayManager
        implements
        WifiConnectionReporter.WifiConnectionListener,
        WirelessSyncServer.SyncServerListener,
        View.OnClickListener,
        SyncStatsBroadcastReceiver.SyncStatsReceiver
{

    private static final String TAG = "INFO_DISPLAY_MANAGER";
    /**
     * Read once in init from the billing wrapper; it sets the panel's subscription label and
     * decides whether msgSubscribe ends the list.
     */
    private boolean appSubscribed=false;

    SubscriptionStore subscriptionStore;

    /**
     * Set by free; refresh checks it so a late callback never reaches the nulled adapter or panel
     * updater.
     */
    boolean alreadyFreed =false;

    /**
     * Each card carries one of these to say which help action its button stands for; getValue
     * gives its fixed int, 1 to 8.
     */
    public enum HELP_BUTTONS {

        ENABLE_WIFI(1),
        UNINSTALL_APP(2),
        WRITE_PRROTECTED(3),
        OPEN_APP_PREFS(4),
        DESKTOP_APP_LINK(5),
        PLAY_MUSIC(6),
        SHOW_SYNC_LOCATION(7),
        SUBSCRIBE_APP(8);

        private final  int value;

        private HELP_BUTTONS(int value) {
            this.value = value;
        }
        public int getValue(){
            return this.value;
        }
    };

    /**
     * Built once in buildMessages, except msgSyncPath, which init builds from the sync location,
     * and msgReadyToSync, which refreshRecycleView replaces once audio has been synced.
     */
    private UIMessage msgNoWifi;
    private UIMessage msgNotWritable;
    private UIMessage msgNoService;
    private UIMessage msgFreeVersion;
    private UIMessage msgPaidVersion;
    private UIMessage msgReadyToSync;
    private UIMessage msgSyncPath;
    private UIMessage msgSubscribe;

    /**
     * These flags pick the branch of the decision tree in refreshRecycleView.
     */
    private boolean wificonnected=false;
    private boolean synclocationwritable=false;
    private boolean freepackageinstalled=false;
    private boolean paidpackageinstalled=false;
    private boolean servicerunning=false;

    /**
     * The placeholders are static, so they are already set when these instance fields are
     * initialised even though they are declared lower down.
     */
    private String currentPort = PORT_UNKNOWN;
    private String currentIP = IP_UNKNOWN;
    private String currentSSID = SSID_UNKNOWN;
    private String syncPath="";
    /**
     * Stay at 0 until the first syncStats call.
     */
    private int audiocount=0;
    private int videocount=0;
    private int playlistcount=-1;

    int colorNormal;
    int colorWarning;
    int colorError;

    /**
     * Receives every button click that onClick forwards from the list.
     */
    private View.OnClickListener helpButtonClickListener = null;

    private RecyclerView rv = null;
    MainActivity.IPPanelUpdater ipPanelUpdater=null;
    private Context c = null;
    private WifiConnectionReporter wifireporter =null;

    private SyncStatsBroadcastReceiver syncStatsBrReceiver=null;

    private RVAdapter rvAdapter=null;

    AndroidBillingClientWrapperEX billingClientWrapper=null;

    //private message lists for the UI
    //this is temporary list - to be combined in to main
    private List<UIMessage> messagesIssues=new ArrayList<>();

    //messages shown in the list
    private List<UIMessage> messagesCombined=new ArrayList<>();

    private static String IP_UNKNOWN="----";
    private static String PORT_UNKNOWN="----";
    private static String SSID_UNKNOWN="----";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Messages are built first from the given context; nothing is registered and nothing is drawn
     * until init runs.
     */
    public InfoDisplayManager(RecyclerView rv,
                              MainActivity.IPPanelUpdater ipPanelUpdater,
                              Context c,
                              View.OnClickListener helpButtonClickListener)
    {
        this.buildMessages(c);
        this.helpButtonClickListener=helpButtonClickListener;
        this.rv=rv;
        this.ipPanelUpdater=ipPanelUpdater;
        this.c=c;
    }


    /**
     * Resolves the three card colours from resources, then builds each fixed card with its title,
     * text, icon, colour, button label and help action.
     */
    private void buildMessages(Context c)
    {
        //TODO: these should go in to string file for translation from here
        colorNormal= ContextCompat.getColor(c, R.color.colorPrimary);
        colorWarning= ContextCompat.getColor(c, R.color.colorWarning);
        colorError= ContextCompat.getColor(c, R.color.colorAccent);

        msgNoWifi = new UIMessage(
                "Connect Wifi",
                "Please connect Wifi to sync iTunes",
                R.drawable.ic_signal_wifi_off_black_24dp,
                colorError,
                "Click to Enable Wifi",
                HELP_BUTTONS.ENABLE_WIFI);

        msgNotWritable = new UIMessage(
                "Sync location is not writable",
                "It may happen if you removed your sdcard or denied any permissions to this app ?",
                R.drawable.ic_warning_black_24dp,
                colorError,
                "Change Sync Location",
                HELP_BUTTONS.WRITE_PRROTECTED);

        msgNoService = new UIMessage(
                "Enable Synctunes Service",
                "Service needs to run to sync iTunes. Open Settings below and enable it",
                R.drawable.ic_warning_black_24dp,
                colorError,
                "open Settings",
                HELP_BUTTONS.OPEN_APP_PREFS);

        msgFreeVersion = new UIMessage(
                "Remove Free version",
                "Please remove the free version you are already running the paid version",
                R.drawable.ic_info_black_24dp,
                colorWarning,
                "open app manager",
                HELP_BUTTONS.UNINSTALL_APP);

        msgPaidVersion = new UIMessage(
                "Remove this version",
                "You appear to have a paid version installed but you are running this free version. Please remove it",
                R.drawable.ic_info_black_24dp,
                colorWarning,
                "open app manager",
                HELP_BUTTONS.UNINSTALL_APP);

        msgReadyToSync = new UIMessage(
                "Ready to Sync iTunes",
                "Please open synctunes desktop from computer to continue",
                R.drawable.ic_laptop_black_24dp,
                colorNormal,
                "Get Synctunes Desktop",
                HELP_BUTTONS.DESKTOP_APP_LINK
                );

        msgSubscribe = new UIMessage(
                "Subscribe Unlimited",
                "Please subscribe to allow unlimited iTunes to sync",
                R.drawable.ic_laptop_black_24dp,
                colorNormal,
                "Subscribe Now",
                HELP_BUTTONS.SUBSCRIBE_APP
        );

        //msgSyncPath is created dynamically
    }

    /**
     * Must run before any callback. The adapter is set on the list first, because refresh writes
     * into it.
     */
    public void init()
    {
        rvAdapter =new RVAdapter(new ArrayList<>());
        rvAdapter.setButtonPressListener(this);
        rv.setAdapter(rvAdapter);

        //initialize current wifi
        wificonnected= Utils.isWifiConnected(c);
        // IP and SSID are read only when wifi is up; if getWifiInfo returns null the SSID stays
        // "----".
        if(wificonnected){
            currentIP=Utils.getWifiIp(c);
            WifiInfo wi = Utils.getWifiInfo(c);
            if(wi!=null){
                currentSSID = wi.getSSID();
            }
        }

        // One Settings instance supplies the SD path, sync path and writability check.
        Settings settings = new Settings(c);

        //find if the path is available
        String syncLoc = Utils.whereIsExternalPath(settings.getSdPath());

        syncPath=settings.getSyncPath();

        //see if service is running already
        setServiceState(Utils.isServiceRunning(c));

        //check if sync location is writable
        synclocationwritable=Utils.isSyncLocationWritable(settings);

        //look for free packages if its paid running
        if(Utils.getAppType(c).trim().equals("paid"))
        {
            // Only the "paid" type checks for free packages and only "free" checks for paid ones,
            // so for any other type both flags stay false and no uninstall card appears.
            this.freepackageinstalled=Utils.freePackagesInstalled(c);
        }

        if (Utils.getAppType(c).trim().equals("free"))
        {
            this.paidpackageinstalled=Utils.paidPackagesInstalled(c);
        }

        // Formatting with %s turns a null location into the text "null" rather than failing.
        String sl = String.format("%s",syncLoc);
        msgSyncPath = new UIMessage(
                "Sync to",
                sl,
                R.drawable.ic_sd_storage_black_24dp,
                colorNormal,
                "Full Location",
                HELP_BUTTONS.SHOW_SYNC_LOCATION
        );

        //fetch billing wrapper
        billingClientWrapper = ((MyApplication)c.getApplicationContext())
                .getBillingClientWrapper();

        // Subscription state is not updated again by this class after this point.
        appSubscribed = billingClientWrapper.isSubscribed();


        //Refresh UI
        refresh();


        //now that a lot of stuff is initialized, we can swtich on the flags
        wifireporter = new WifiConnectionReporter(c);
        // The receivers start only after the first refresh, so their callbacks always find the
        // adapter and fields ready.
        wifireporter.addListener(this);
        wifireporter.start();

        syncStatsBrReceiver = new SyncStatsBroadcastReceiver(c);
        syncStatsBrReceiver.addListener(this);
        syncStatsBrReceiver.start();
    }

    /**
     * Expects init to have run and is meant to be called once, because rv and rvAdapter are used
     * without null checks. The receivers are stopped before their listeners are removed, so no
     * callbacks arrive while fields are being nulled.
     */
    public void free()
    {
        if(wifireporter!=null){
            wifireporter.stop();
            wifireporter.removeListener(this);
            wifireporter=null;
        }

        if(syncStatsBrReceiver!=null)
        {
            syncStatsBrReceiver.stop();
            syncStatsBrReceiver.removeListener(this);
            syncStatsBrReceiver=null;
        }

        // The adapter is taken off the list before rvAdapter.free runs.
        rv.setAdapter(null);
        rv=null;

        rvAdapter.free();
        c=null;


        messagesIssues.clear();
        messagesIssues=null;

        messagesCombined.clear();
        messagesCombined=null;

        helpButtonClickListener=null;
        ipPanelUpdater=null;
        wifireporter=null;
        rvAdapter=null;
        billingClientWrapper=null;

        // From here on refresh is a no-op.
        alreadyFreed =true;
    }

    /**
     * Pushes the current IP, port, SSID and subscription label into the activity's panel.
     */
    private void refreshIPPanel(){
        ipPanelUpdater.updateIP(currentIP);
        ipPanelUpdater.updatePort(currentPort);
        ipPanelUpdater.updateSSID(currentSSID);
        ipPanelUpdater.updateSubscription(appSubscribed ? "✔Premium" : "❌Non-premium");
    }

    /**
     * Builds the summary card, then rebuilds the whole list from the flags. For example, with wifi
     * connected, the service running, a writable location, audiocount 0 and no subscription, the
     * list is ReadyToSync, SyncPath, "Sync Count" with "0 Audio 0 Video", any uninstall cards,
     * then Subscribe.
     */
    private void refreshRecycleView(){

        UIMessage msgMultimediaSummary = null;

        // Counts stay at 0 until the first syncStats call, so this branch needs at least one
        // synced song. With audiocount = 12 the title reads "Great! 12 iTunes synced".
        if (audiocount > 0)
        {
            //there is something in sync location, we have audio
            //so change the message about play audio
            String msg = String.format("%d iTunes songs synced to your Android MediaStore. Play them using a music app like YouTube Music (Device Files mode). Refresh Artists, Albums, or Songs tabs if needed. No need to browse or select folders",audiocount);

            String gmt = String.format("Great! %d iTunes synced",audiocount);

            msgMultimediaSummary = new UIMessage(gmt,msg, R.drawable.ic_music_note_black_24dp,colorNormal,"Play Music",HELP_BUTTONS.PLAY_MUSIC);
            // Once audio exists, the ready card changes to a "Sync more" wording. The replacement
            // keeps its value for later refreshes even if the count drops back to 0.
            msgReadyToSync = new UIMessage("Sync more iTunes","To push more iTunes to android, please open Synctunes desktop from computer and sync again", R.drawable.ic_laptop_black_24dp,colorNormal,"Get Synctunes Desktop",HELP_BUTTONS.DESKTOP_APP_LINK);

        }
        else
        {
            //nothing synced yet, show the counts
            String msg = String.format("%d Audio %d Video (In curr location)",audiocount,videocount);
            msgMultimediaSummary = new UIMessage("Sync Count",msg,
                    R.drawable.ic_music_note_black_24dp,colorNormal);
        }

        messagesIssues.clear();

        //add extra install packages messages
        List<UIMessage> freeorPaidSp = new ArrayList<>();

        // Collected separately because only some branches below append the uninstall cards.
        if(freepackageinstalled) {
            freeorPaidSp.add(msgFreeVersion);
        }

        if(paidpackageinstalled){
            freeorPaidSp.add(msgPaidVersion);
        }

        // Cleared every time, so the list always reflects only the current flags.
        messagesCombined.clear();

        // Service state and writability outrank wifi. An unwritable location shows just
        // msgNotWritable, and with wifi up a stopped service shows just msgNoService. In those
        // branches neither the path, the summary nor the uninstall cards appear.
        if(wificonnected)
        {
            if(servicerunning)
            {
                if(synclocationwritable)
                {
                    // With audio present the summary leads the list. Otherwise the ready card
                    // leads and the count goes last.
                    if(audiocount>0)
                    {
                        messagesCombined.add(msgMultimediaSummary);
                        messagesCombined.add(msgReadyToSync);
                        messagesCombined.add(msgSyncPath);
                    }
                    else
                    {
                        messagesCombined.add(msgReadyToSync);
                        messagesCombined.add(msgSyncPath);
                        messagesCombined.add(msgMultimediaSummary);
                    }
                    messagesCombined.addAll(freeorPaidSp);
                }
                else
                {
                    messagesCombined.add(msgNotWritable);
                }
            }
            else
            {
                messagesCombined.add(msgNoService);
            }
        }
        else
        {
            // Without wifi but with the service running and a writable location, the path and
            // counts still show under the wifi warning.
            if(servicerunning)
            {
                if(synclocationwritable){
                    messagesCombined.add(msgNoWifi);
                    messagesCombined.add(msgSyncPath);
                    messagesCombined.add(msgMultimediaSummary);
                    messagesCombined.addAll(freeorPaidSp);
                }
                else
                {
                    messagesCombined.add(msgNotWritable);
                }
            }
            else
            {
                messagesCombined.add(msgNoWifi);
                messagesCombined.add(msgNoService);
                messagesCombined.addAll(freeorPaidSp);
            }
        }

        // Appended in every branch, so it is always the last card when the app is not subscribed.
        if(!appSubscribed){
            messagesCombined.add(msgSubscribe);
        }

        // notifyDataSetChanged redraws every row, because the list is rebuilt in full each time.
        rvAdapter.updateList(messagesCombined);
        rvAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws both the panel and the list together, so they always show the same state.
     */
    private void refresh(){

        if(!alreadyFreed){
            refreshIPPanel();
            refreshRecycleView();
        }
    }


    //container methods, update service running state
    private void setServiceState(boolean state){
        // The port comes from Settings and is shown only while the service runs; this reads c, so
        // it must not run after free.
        servicerunning=state;
        Settings settings = new Settings(c);

        if(servicerunning)
            currentPort=Integer.toString(settings.port());
        else
            currentPort=PORT_UNKNOWN;
    }

    @Override
    public void syncStats(int audio, int video, int playlist) {
        // The counts are stored as given, with no validation, and both views are redrawn. Only
        // audio and video are shown in this class.
        audiocount=audio;
        videocount=video;
        playlistcount=playlist;
        refresh();
    }

    /*

        Wifi Connection interface implementation

     */
    @Override
    public void wifiConnected(String currentIP, String currentSSID) {
        // Acts only on a change from disconnected to connected; repeated connect reports are
        // ignored, so a new IP reported while already connected is not shown.
        if(!wificonnected){
            //this check prevents multiple call backs
            wificonnected=true;
            this.currentIP=currentIP;
            this.currentSSID=currentSSID;
            refresh();
        }
    }

    @Override
    public void wifiDisconnected() {
        // Resets the IP and SSID to "----" only on a real change from connected to disconnected.
        if(wificonnected)
        {
            wificonnected = false;
            this.currentIP = IP_UNKNOWN;
            this.currentSSID = SSID_UNKNOWN;
            refresh();
        }
    }

    /*

        Sync server Interface

     */
    @Override
    public void onSyncEvent(SyncEvent event) {

        // READY turns the service on and STOPPED or FAILSTART turn it off, each only on an actual
        // change. Every other status is ignored.
        switch (event.getStatus())
        {
            case READY:
                if (!servicerunning) {
                    setServiceState(true);
                    refresh();
                }
                break;
            case STOPPED:
            case FAILSTART:
                if (servicerunning) {
                    setServiceState(false);
                    refresh();
                }
                break;
            default:
        }

    }

    /*
        Recycle view interface
     */
    @Override
    public void onClick(View v) {

        // Only Button views are expected from the adapter; any other view throws a
        // RuntimeException instead of being forwarded.
        if(v instanceof Button){
            helpButtonClickListener.onClick(v);
        }
        else
        {
            throw new RuntimeException("Only buttons should call back...");
        }
    }



}
