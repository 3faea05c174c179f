package cyledex.net.synctuneswirelessnew.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counters in the "App_stats" preferences; missing keys read as 0.
 */
public class AppStatPrefs {
    private static final String KEY_APP_RUN_COUNT = "app_run_count";
    private static final String KEY_APP_SYNC_COUNT = "app_sync_count";


    private SharedPreferences sharedPrefs;
    private Context context;

    public AppStatPrefs(Context context) {
        this.sharedPrefs = context.getSharedPreferences("App_stats",
                Context.MODE_PRIVATE);
        this.context = context;
    }

    public void incrementAppRunCount() {
        long count = getAppRunCount();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(KEY_APP_RUN_COUNT, count + 1);
        // commit() writes synchronously, so the new count is stored when this returns, at the cost
        // of blocking the calling thread.
        editor.commit();
    }

    public void incrementSyncCount() {
        long count = getAppSyncCount();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(KEY_APP_SYNC_COUNT, count + 1);
        editor.commit();
    }

    public long getAppRunCount() {
        return sharedPrefs.getLong(KEY_APP_RUN_COUNT, 0);
    }

    public long getAppSyncCount() {
        return sharedPrefs.getLong(KEY_APP_SYNC_COUNT, 0);
    }


}
