/*
 * Runs the main screen while it is in the foreground: each onResume builds an InfoDisplayManager
 * over the message list and the IP panel, and registers it and this activity for sync status
 * broadcasts. If the sync service is already running, the screen binds to it only to ask for its
 * counts, and opens the syncing screen when a sync is under way. onPause undoes all of this, so
 * the manager and the bindings live only from resume to pause. Help buttons in the list map to
 * system settings, other screens or a dialog. Once per launch it may show a rating, enjoyment or
 * feedback question.
 */
package cyledex.net.synctuneswirelessnew;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cyledex.net.synctuneswirelessnew.common.AppStatPrefs;
import cyledex.net.synctuneswirelessnew.common.RatingRequestPolicy;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.SyncEventBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.BinderInterface;
import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;
import cyledex.net.synctuneswirelessnew.ui.subscription.SubscriptionActivity;

/**
 * The IP panel and the message list that InfoDisplayManager keeps while the screen is shown.
 */
public class MainActivity extends AppCompatActivity implements WirelessSyncServer.SyncServerListener {

    /**
     * Receives the panel's texts on every refresh of InfoDisplayManager.
     */
    public interface IPPanelUpdater {
        void updateIP(String ip);

        void updatePort(String port);

        void updateSSID(String ssid);

        void updateSubscription(String subscription);
    }

    private TextView ipView;
    private TextView portView;
    private TextView ssidView;
    private TextView subscriptionView;
    private RecyclerView recyclerView;
    /**
     * Non-null only between onResume and onPause; a new manager is built on each resume.
     */
    private InfoDisplayManager infoDisplayManager = null;
    private final SyncEventBroadcastReceiver syncEventReceiver = new SyncEventBroadcastReceiver();
    /**
     * Records whether bindService succeeded, so onPause unbinds only a connection that was made.
     */
    private boolean bound = false;

    // A class cannot implement an interface nested in itself, so the panel is this member.
    private final IPPanelUpdater ipPanel = new IPPanelUpdater() {
        public void updateIP(String ip) {
            ipView.setText("IP: " + ip);
        }

        public void updatePort(String port) {
            portView.setText("Port: " + port);
        }

        public void updateSSID(String ssid) {
            ssidView.setText("Wifi: " + ssid);
        }

        public void updateSubscription(String subscription) {
            subscriptionView.setText(subscription);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        // Binding serves only to ask the running service to send its counts; the binder is not
        // kept.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((BinderInterface.SyncServiceBinder) binder).getService().requestSyncStats();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * RVAdapter puts the message's HELP_BUTTONS value in the button's tag, so the tag tells which
     * help action was asked for.
     */
    private final View.OnClickListener helpButtonListener =
            v -> onHelpButton((InfoDisplayManager.HELP_BUTTONS) v.getTag());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ipView = findViewById(R.id.ipaddress);
        portView = findViewById(R.id.port);
        ssidView = findViewById(R.id.ssid);
        subscriptionView = findViewById(R.id.subscription);
        recyclerView = findViewById(R.id.messages);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        askForRating();
    }

    @Override
    protected void onResume() {
        super.onResume();
        infoDisplayManager = new InfoDisplayManager(recyclerView, ipPanel, this, helpButtonListener);
        infoDisplayManager.init();
        // The receiver ignores a listener that is already registered, so adding the same one twice
        // has no effect.
        syncEventReceiver.addListener(infoDisplayManager);
        syncEventReceiver.addListener(this);
        // Not exported, so only broadcasts from inside this app reach the receiver.
        ContextCompat.registerReceiver(this, syncEventReceiver, new IntentFilter(SyncService.BRODCAST_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Bound only to ask for the counts; flag 0 does not create the service.
        if (Utils.isServiceRunning(this)) {
            bound = bindService(new Intent(this, SyncService.class), connection, 0);
            // A sync that was already running before the screen came up has sent no new RECEIVING
            // event, so it is checked here instead.
            if (SyncService.isSyncing()) {
                startActivity(new Intent(this, SyncingActivity.class));
            }
        }
    }

    @Override
    protected void onPause() {
        // The receiver is unregistered before the manager is freed, so no event can reach a freed
        // manager.
        unregisterReceiver(syncEventReceiver);
        syncEventReceiver.removeAllListeners();
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        infoDisplayManager.free();
        infoDisplayManager = null;
        super.onPause();
    }

    @Override
    public void onSyncEvent(SyncEvent event) {
        // Any event with RECEIVING status brings up the syncing screen; every other status is left
        // to InfoDisplayManager.
        if (event.getStatus() == Status.RECEIVING) {
            startActivity(new Intent(this, SyncingActivity.class));
        }
    }

    private void onHelpButton(InfoDisplayManager.HELP_BUTTONS button) {
        switch (button) {
            case ENABLE_WIFI:
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;
            case UNINSTALL_APP:
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                break;
            // Both values open the app's settings screen.
            case WRITE_PRROTECTED:
            case OPEN_APP_PREFS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case DESKTOP_APP_LINK:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.desktop_app_link))));
                break;
            case PLAY_MUSIC:
                // A selector intent starts the device's default music app without naming any
                // package.
                startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
                break;
            case SHOW_SYNC_LOCATION:
                // The dialog shows the current sync path with a single OK button that does nothing
                // more.
                Utils.showDialog(this, "Sync Location", new Settings(this).getSyncPath(), null);
                break;
            case SUBSCRIBE_APP:
                startActivity(new Intent(this, SubscriptionActivity.class));
                break;
        }
    }

    /**
     * Answers are 1 for yes and 2 for no, as RatingRequestPolicy reads them.
     */
    private void askForRating() {
        RatingRequestPolicy policy = new RatingRequestPolicy(new AppStatPrefs(this));
        // When the policy returns any other value, no dialog is shown.
        switch (policy.askUser()) {
            case ENJOYING:
                ask("Enjoying Synctunes?", "Do you enjoy syncing iTunes to Android?",
                        () -> policy.setUserEnjoying(1), () -> policy.setUserEnjoying(2));
                break;
            case RATEUS:
                ask("Rate Synctunes", "Would you rate the app in the store?", () -> {
                    policy.setUserWantsToRate(1);
                    // A market: link with this package name opens the app's store page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }, () -> policy.setUserWantsToRate(2));
                break;
            case FEEDBACK:
                ask("Feedback", "Would you tell us what to improve?",
                        () -> policy.setUserFeedback(1), () -> policy.setUserFeedback(2));
                break;
            default:
                break;
        }
    }

    /**
     * Yes or No runs the matching action; if the dialog is cancelled without a button press,
     * neither action runs.
     */
    private void ask(String title, String text, Runnable yes, Runnable no) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Yes", (d, w) -> yes.run())
                .setNegativeButton("No", (d, w) -> no.run())
                .show();
    }
}
