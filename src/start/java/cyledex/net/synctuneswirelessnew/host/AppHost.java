package cyledex.net.synctuneswirelessnew.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import cyledex.net.synctuneswirelessnew.service.SyncService;

/**
 * Robolectric as the app's host: it does for the app what Android does on a device. It launches
 * the launcher activity, runs the activities and the service that the app starts and stops,
 * hands a bound client the service's binder, and tells the app the Wi-Fi state it is given.
 * Intents for other apps (browser, system settings, store) are kept in otherIntents.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> otherIntents = new ArrayList<>();
    public SyncService service = null;
    private ServiceController<SyncService> serviceController = null;
    private final Deque<Screen> screens = new ArrayDeque<>();

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        boolean resumed = true;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    public AppHost() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // the storage's figures are this machine's own
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        int bs = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / bs), (int) (root.getFreeSpace() / bs),
                (int) (root.getUsableSpace() / bs));
    }

    /** As a user who taps Allow. */
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC);
    }

    /** Wi-Fi connected at ip, or no network at all with null; the app hears of it as on a device. */
    public void wifi(String ip, String ssid) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (ip == null) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiInfo wi = ShadowWifiInfo.newInstance();
            shadowOf(wi).setInetAddress(InetAddress.getByName(ip));
            shadowOf(wi).setSSID(ssid);
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wi);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** Starts the app as the launcher does, and returns the activity then in front. */
    public Activity launch() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return front();
    }

    public Activity front() {
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    /** Runs the main looper and carries out what the app asked of the system, until it asks no more. */
    public void settle() throws Exception {
        ShadowApplication sa = shadowOf(app);
        for (int round = 0; ; round++) {
            if (round == 1000) {
                throw new IllegalStateException("the app keeps starting and finishing screens");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            if (sa.getNextStoppedService() != null || (service != null && shadowOf(service).isStoppedBySelf())) {
                stopService();
            } else if ((i = sa.getNextStartedService()) != null) {
                startService(i);
            } else if ((i = sa.getNextStartedActivity()) != null) {
                start(i);
            } else if (!dropFinished()) {
                return;
            }
        }
    }

    /** Leaves the screens in front and stops the service, as when the process ends. */
    public void shutdown() {
        for (Screen s : screens) {
            if (s.resumed) {
                s.controller.pause();
            }
        }
        screens.clear();
        stopService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService(Intent intent) {
        if (service == null) {
            serviceController = Robolectric.buildService(SyncService.class, intent).create();
            service = serviceController.get();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, SyncService.class);
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
            shadowOf(app).setComponentNameAndServiceForBindService(info.service, service.onBind(intent));
        }
        serviceController.startCommand(0, 1);
    }

    private void stopService() {
        if (service != null) {
            serviceController.destroy();
            service = null;
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            otherIntents.add(intent);
            return;
        }
        Screen top = screens.peek();
        if (top != null && top.resumed) {
            top.controller.pause().stop();
            top.resumed = false;
        }
        screens.push(new Screen(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent).setup()));
    }

    private boolean dropFinished() {
        boolean changed = false;
        for (Iterator<Screen> it = screens.iterator(); it.hasNext(); ) {
            Screen s = it.next();
            if (s.controller.get().isFinishing()) {
                if (s.resumed) {
                    s.controller.pause().stop();
                }
                s.controller.destroy();
                it.remove();
                changed = true;
            }
        }
        Screen top = screens.peek();
        if (top != null && !top.resumed) {
            top.controller.restart().resume();
            top.resumed = true;
            changed = true;
        }
        return changed;
    }

    /** The texts a person sees on the activity, in order, after a layout pass. */
    public static List<String> texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
