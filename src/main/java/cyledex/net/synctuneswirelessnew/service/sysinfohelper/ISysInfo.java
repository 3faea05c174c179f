/*
 * Supplies app, device and platform details as strings, plus a JSON list of detected issues and
 * the theme colour, for reporting.
 */
package cyledex.net.synctuneswirelessnew.service.sysinfohelper;

import org.json.JSONArray;

public interface ISysInfo {

    public String getAppVersionName();

    public String getAppVersionCode();

    public String getAppPackageName();

    public String getDeviceID();

    public String getDeviceName();

    public String getPlatformVersion();

    public JSONArray getIssues();

    public String getColor();
}
