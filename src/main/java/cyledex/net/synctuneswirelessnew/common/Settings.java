package cyledex.net.synctuneswirelessnew.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import cyledex.net.synctuneswirelessnew.R;

/**
 * The settings the settings screen edits (the preferences file named by R.string.prefname). The
 * defaults agree with res/xml/preferences.xml.
 */
public class Settings {
    private static final String KEY_SERVICE_ON = "service_on";
    private static final String KEY_FOLDER = "sync_path";
    private static final String KEY_PORT = "port";
    private static final String KEY_SDCARD = "sdcard_location";
    private static final String KEY_UID = "uid";
    private static final String KEY_MULTICAST_ADDRESS = "multicast_address";

    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences(context.getString(R.string.prefname), Context.MODE_PRIVATE);
    }

    public boolean serviceOn() {
        return prefs.getBoolean(KEY_SERVICE_ON, true);
    }

    public void updateServicePref(boolean on) {
        prefs.edit().putBoolean(KEY_SERVICE_ON, on).commit();
    }

    public String syncFolderName() {
        return prefs.getString(KEY_FOLDER, "synctunes");
    }

    /** EditTextPreference stores the port as text. */
    public int port() {
        return Integer.parseInt(prefs.getString(KEY_PORT, "8888"));
    }

    public String getSdPath() {
        return prefs.getString(KEY_SDCARD, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Below Q the folder name under the chosen storage; from Q the folder MediaUpdaterEx writes
     * into, Music/synctunes under primary external storage.
     */
    public String getSyncPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new File(Environment.getExternalStorageDirectory(), "Music/synctunes").getAbsolutePath();
        }
        return Utils.pathCombine(getSdPath(), syncFolderName());
    }

    public String getUid() {
        return prefs.getString(KEY_UID, null);
    }

    public void setUid(String uid) {
        prefs.edit().putString(KEY_UID, uid).commit();
    }

    /** Group address the service announces itself to. */
    public String multicastAddress() {
        return prefs.getString(KEY_MULTICAST_ADDRESS, "230.0.0.1");
    }
}
