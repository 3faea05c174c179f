package cyledex.net.synctuneswirelessnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cyledex.net.synctuneswirelessnew.common.AppStatPrefs;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.service.SyncService;

/**
 * No screen of its own: counts the run, starts the sync service when it is switched on, and
 * opens the main screen.
 */
public class StarterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppStatPrefs(this).incrementAppRunCount();
        if (new Settings(this).serviceOn()) {
            ContextCompat.startForegroundService(this, new Intent(this, SyncService.class));
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
