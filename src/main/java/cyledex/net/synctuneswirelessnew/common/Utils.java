/*
 * Stateless static helpers that the app shares. They cover JSON and number parsing, file names and
 * paths, storage checks, Wi-Fi state and address, whether the sync service is running, simple
 * dialogs, package checks and billing period text.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cyledex.net.synctuneswirelessnew.R;
import cyledex.net.synctuneswirelessnew.service.SyncService;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /** One JSON object to an unmodifiable map; bad input throws JSONException. */
    public static Map<String, Object> parseJson(String json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        JSONObject reader = new JSONObject(json);
        Iterator<String> it = reader.keys();
        while (it.hasNext()) {
            String key = it.next();
            retMap.put(key, reader.get(key));
        }
        return Collections.unmodifiableMap(retMap);
    }

    /** The size, or -1 unless str is a positive decimal number. */
    public static long validFilesize(String str) {
        try {
            long filesize = Long.parseLong(str, 10);
            if (filesize > 0) {
                return filesize;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return -1;
    }

    /**
     * A single safe file or folder name: path separators and characters that file systems refuse
     * become "_", and so does a name of dots only. Null stays null.
     */
    public static String makeValidFileOrDirname(String name) {
        if (name == null) {
            return null;
        }
        // The pattern covers backslash, slash, colon, *, ?, quote, <, > and | as well as control
        // characters. For example, "AC/DC: Live" becomes "AC_DC_ Live".
        String clean = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // Dots alone, or nothing left after trimming, would name the current or parent folder or
        // no file at all.
        return clean.matches("\\.*") ? "_" : clean;
    }

    /** Never null: the type of the extension, or application/octet-stream. */
    public static String getMimeType(String path) {
        String name = getFileNameFromPath(path, false);
        // Without a dot, lastIndexOf gives -1 and the whole name is used as the extension, so
        // "README" looks up "readme".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    public static String appendSlashIfNeeded(String path) {
        // For example, pathCombine("/sdcard", "synctunes") and pathCombine("/sdcard/",
        // "synctunes") both give "/sdcard/synctunes".
        return path.endsWith("/") ? path : path + "/";
    }

    public static String pathCombine(String path, String name) {
        return appendSlashIfNeeded(path) + name;
    }

    public static String getFileNameFromPath(String path, boolean dropExtension) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".nomedia" stays ".nomedia", while "song.mp3"
        // becomes "song" when dropping.
        return dropExtension && dot > 0 ? name.substring(0, dot) : name;
    }

    /** {file, album, artist} of an ".../artist/album/file" path, or null with fewer parts. */
    public static String[] getLastThreeComponentsFromPath(String path, boolean dropExtension) {
        if (path == null) {
            return null;
        }
        // For example, "/Music/Artist/Album/song.mp3" splits into five parts, the first empty, and
        // gives {"song", "Album", "Artist"} when dropping the extension.
        String[] parts = path.split("/");
        int n = parts.length;
        if (n < 3) {
            return null;
        }
        return new String[]{getFileNameFromPath(parts[n - 1], dropExtension), parts[n - 2], parts[n - 3]};
    }

    /** True when the folder exists or can be made, and a file can be written in it. */
    public static boolean makeTestFile(String folder) {
        File dir = new File(folder);
        // The mkdirs result is not checked; if the folder still does not exist, createTempFile
        // fails and the method returns false.
        dir.mkdirs();
        try {
            File test = File.createTempFile("test", ".tmp", dir);
            // The result is whether the probe file could be deleted again, so a folder that allows
            // create but not delete also counts as false.
            return test.delete();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isSyncLocationWritable(Settings settings) {
        return makeTestFile(settings.getSyncPath());
    }

    /** Where a storage path lies, in words. */
    public static String whereIsExternalPath(String path) {
        if (new File(path).equals(Environment.getExternalStorageDirectory())) {
            return "Device storage";
        }
        return "SD card " + path;
    }

    /**
     * The app's folders on the storage volumes (writable from KitKat without permission); with
     * skipPrimary the primary volume's is left out.
     */
    public static List<String> getExternalDirsKitKat(Context context, boolean skipPrimary) {
        List<String> dirs = new ArrayList<>();
        File[] files = context.getExternalFilesDirs(null);
        // Index 0 is the primary volume's folder. Null entries, for volumes that are not
        // available, are skipped.
        for (int i = skipPrimary ? 1 : 0; i < files.length; i++) {
            if (files[i] != null) {
                dirs.add(files[i].getAbsolutePath());
            }
        }
        return dirs;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    /** Dotted address of the Wi-Fi connection, "0.0.0.0" without one. */
    public static String getWifiIp(Context context) {
        WifiInfo wi = getWifiInfo(context);
        int ip = isWifiConnected(context) && wi != null ? wi.getIpAddress() : 0;
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /** The Wi-Fi interface's hardware address, or null where none can be read. */
    public static String getMacAddressEx() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = ni != null ? ni.getHardwareAddress() : null;
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // The %02X format prints each byte as two unsigned hex digits, and a colon goes
                // before every byte but the first, as in "0A:1B:2C:3D:4E:5F".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The match is on the service's class name among the running services the system reports.
        for (ActivityManager.RunningServiceInfo si : am.getRunningServices(Integer.MAX_VALUE)) {
            if (SyncService.class.getName().equals(si.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void showDialog(Context context, String title, String text, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /** "free" or "paid": this build's edition. */
    public static String getAppType(Context context) {
        return context.getString(R.string.app_type);
    }

    public static boolean freePackagesInstalled(Context context) {
        return anyInstalled(context, context.getResources().getStringArray(R.array.free_packages));
    }

    public static boolean paidPackagesInstalled(Context context) {
        return anyInstalled(context, context.getResources().getStringArray(R.array.paid_packages));
    }

    /**
     * Returns at the first package found; getPackageInfo throws NameNotFoundException for one that
     * is not installed. An empty list gives false.
     */
    private static boolean anyInstalled(Context context, String[] packages) {
        for (String p : packages) {
            try {
                context.getPackageManager().getPackageInfo(p, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /** An ISO-8601 period such as P1M as a word ("month", "3 months"); other text as it is. */
    public static String convertBillingPeriod(String period) {
        // matches() needs the whole string, so a compound period such as "P1Y2M" is returned as it
        // is.
        Matcher m = Pattern.compile("P(\\d+)([DWMY])").matcher(period);
        if (!m.matches()) {
            return period;
        }
        String unit = m.group(2).equals("D") ? "day" : m.group(2).equals("W") ? "week"
                : m.group(2).equals("M") ? "month" : "year";
        // For example, "P1W" gives "week" and "P3M" gives "3 months".
        return m.group(1).equals("1") ? unit : m.group(1) + " " + unit + "s";
    }
}
