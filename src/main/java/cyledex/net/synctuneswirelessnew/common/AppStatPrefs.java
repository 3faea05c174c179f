/*
 * Keeps app usage counters and rating-prompt answers in the private "App_stats" preferences file,
 * and serves them to RatingRequestPolicy through its AppStats interface. Every write uses commit,
 * so it is on disk when the call returns. Missing values read as 0, except target runs, which
 * default to 10.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class AppStatPrefs implements RatingRequestPolicy.AppStats {
    private static final String KEY_APP_RUN_COUNT = "app_run_count";
    private static final String KEY_APP_SYNC_COUNT = "app_sync_count";
    private static final String KEY_TARGET_RUNS = "target_runs";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_USER_RATED = "user_rated";
    private static final String KEY_USER_FEEDBACK = "user_feedback";
    private static final String KEY_USER_ENJOYING = "user_enjoying";
    private static final long DEFAULT_TARGET_RUNS = 10;


    private SharedPreferences sharedPrefs;
    private Context context;

    public AppStatPrefs(Context context) {
        this.sharedPrefs = context.getSharedPreferences("App_stats",
                Context.MODE_PRIVATE);
        this.context = context;
    }

    /**
     * Reads the current count and writes it plus one, so the first call on a fresh install stores
     * 1.
     */
    public void incrementAppRunCount() {
        long count = getAppRunCount();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(KEY_APP_RUN_COUNT, count + 1);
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

    public void setTargetRuns(long val) {
        sharedPrefs.edit().putLong(KEY_TARGET_RUNS, val).commit();
    }

    public long getTargetRuns() {
        return sharedPrefs.getLong(KEY_TARGET_RUNS, DEFAULT_TARGET_RUNS);
    }

    /**
     * The first time it is asked counts as the install date.
     */
    public Date getInstallDate() {
        // Only the first call stores the current time; later calls return that same stored value,
        // so the 0 default is never returned.
        if (!sharedPrefs.contains(KEY_INSTALL_DATE)) {
            sharedPrefs.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).commit();
        }
        return new Date(sharedPrefs.getLong(KEY_INSTALL_DATE, 0));
    }

    public void setUserRated(int val) {
        sharedPrefs.edit().putInt(KEY_USER_RATED, val).commit();
    }

    public int getUserRated() {
        return sharedPrefs.getInt(KEY_USER_RATED, 0);
    }

    public void setUserFeedback(int val) {
        sharedPrefs.edit().putInt(KEY_USER_FEEDBACK, val).commit();
    }

    public int getUserFeedback() {
        return sharedPrefs.getInt(KEY_USER_FEEDBACK, 0);
    }

    public void setUserEnjoying(int val) {
        sharedPrefs.edit().putInt(KEY_USER_ENJOYING, val).commit();
    }

    public int getUserEnjoyingValue() {
        return sharedPrefs.getInt(KEY_USER_ENJOYING, 0);
    }

    /**
     * The AppStats names map onto the same stored counters as getAppRunCount and getAppSyncCount.
     */
    public long getRunCount() {
        return getAppRunCount();
    }

    public long getSyncCount() {
        return getAppSyncCount();
    }
}
