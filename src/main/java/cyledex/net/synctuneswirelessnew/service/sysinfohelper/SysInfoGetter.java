/*
 * Gathers the values ISysInfo exposes. Package name and version come from PackageManager once in
 * the constructor, and the device name comes from Build. The device ID, issues and colour are
 * computed on request. The device ID is read from Settings and cached in the field; when the
 * stored value is missing or a sentinel, a new one is derived and saved back, so later instances
 * reuse it.
 */
package cyledex.net.synctuneswirelessnew.service.sysinfohelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cyledex.net.synctuneswirelessnew.R;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysInfoGetter implements ISysInfo {
    private static final String COMPONENT = "SYSINFOHELPER";

    private Context context;
    private String appVersionName = "";
    private String appVersionCode = "";
    private String appPackageName = "";
    private String deviceName = "";
    private String deviceID = "";

    /**
     * Looks up the app's own package with no flags; a lookup failure is only logged.
     */
    public SysInfoGetter(Context context) {
        this.context = context;

        PackageInfo pckinfo = null;
        PackageManager pckmanager;

        try {
            String strPackageName = context.getPackageName();
            pckmanager = context.getPackageManager();
            pckinfo = pckmanager.getPackageInfo(strPackageName, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e(COMPONENT, String.format("package not found error %s", e1.toString()));
        }

        appVersionName = pckinfo.versionName;
        appVersionCode = Integer.toString(pckinfo.versionCode);

        appPackageName = pckinfo.packageName;
        deviceName = Build.PRODUCT;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getDeviceID() {
        // An empty field means the ID is not loaded yet; after the first call the cached value is
        // returned without touching Settings.
        if (deviceID.equals("")) {
            Settings settings = new Settings(context);
            deviceID = settings.getUid();
            // A null stored ID, or either of the two sentinel strings, triggers a fresh
            // calculation, which is also persisted.
            if (deviceID == null || deviceID.equals("unavailable") || deviceID.equals("02:00:00:00:00:00"))
                settings.setUid(deviceID = calculateDeviceID());
        }
        return deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPlatformVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public JSONArray getIssues() {
        JSONArray jsonArray = new JSONArray();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Only one check exists: when the app is not exempt from battery optimisation a single
        // critical entry is added, otherwise the array stays empty.
        if (!pm.isIgnoringBatteryOptimizations(context.getPackageName()))
            jsonArray.put(buildIssueObject("critical", "not.ignorning.battery.opt", "Disconnection can occur", "details", "http://appmaker.example"));
        return jsonArray;
    }

    public String getColor() {
        // Masking with 0xffffff drops the alpha byte so the format yields six hex digits, e.g.
        // 0xFF3F51B5 becomes "#3F51B5".
        int color = ContextCompat.getColor(context, R.color.colorPrimary) & 0xffffff;
        return String.format("#%06X", color);
    }

    private JSONObject buildIssueObject(String severity, String id, String title, String detailURL, String solutionURL) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("severity", severity);
            obj.put("issueid", id);
            obj.put("title", title);
            obj.put("detail", detailURL);
            obj.put("solutionURL", solutionURL);
            return obj;
        } catch (JSONException ex) {
            // Wraps the checked JSONException in an unchecked one so callers need no try block.
            throw new RuntimeException("Error packing issues in json");
        }
    }

    /**
     * Falls back in order: the MAC address from Utils, then ANDROID_ID, then manufacturer plus
     * product, then the literal "unknown". A blank or whitespace-only result counts as missing at
     * each step.
     */
    private String calculateDeviceID() {
        String uid = Utils.getMacAddressEx();
        if (uid == null || uid.trim().length() == 0)
            uid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (uid == null || uid.trim().length() == 0) {
            uid = Build.MANUFACTURER + Build.PRODUCT;
            if (uid == null || uid.trim().length() == 0)
                uid = "unknown";
        }

        return uid;
    }

}
