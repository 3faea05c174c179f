/*
 * Hosts the app's settings screen: the activity lists preference headers in single-pane mode and
 * opens the nested fragment, which holds the actual preferences. The fragment stores its values in
 * a named shared-preferences file and checks each edit before it is saved. It validates the folder
 * name, port and storage location, and starts or stops the sync service when the service switch
 * changes. Between resume and pause it keeps summaries current from Settings and listens for
 * broadcasts from the service. A start-failure broadcast turns the service preference off and
 * shows an error dialog.
 */
package cyledex.net.synctuneswirelessnew;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;

public class SettingsActivity extends AppCompatPreferenceActivity {



    /**
     * True when the screen-size bits of the layout, isolated by the mask, are at least the
     * extra-large size class.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }


    /**
     * The action bar can be null when the theme provides none, so the Up button is only enabled if
     * one exists.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Home is offered to the superclass first, and only when it declines does the activity
     * navigate to its manifest parent. Returning true in both cases stops the home press from
     * being handled again.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }


    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }


    /**
     * Only these two class names may be instantiated from a header or launch intent; any other
     * fragment name is refused.
     */
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }


    @Override
    public boolean onIsMultiPane() {
        // Forces single-pane layout on every screen size, so the header list and the fragment are
        // shown one at a time.
        return false;
    }

    /**
     * Serves two roles. As a preference change listener it can veto an edit before it is saved, by
     * returning false. As a shared-preference listener it refreshes summaries after a value has
     * been written.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment  implements Preference.OnPreferenceChangeListener,SharedPreferences.OnSharedPreferenceChangeListener{

        private final static String COMPONENT = "SYNCTUNES_SettingsActivity";

        private static final String KEY_FOLDER_PREF = "sync_path";

        private static final String KEY_PORT_PREF = "port";

        private static final String KEY_SERVICE_ON = "service_on";

        private EditTextPreference folderPref = null;

        private EditTextPreference portPref = null;

        private Preference servicePref = null;


        /**
         * Forwards service broadcasts to handleServiceMessage; it is registered in onResume and
         * unregistered in onPause.
         */
        private BroadcastReceiver br=new BroadcastReceiver(){
            public void onReceive(Context context,Intent i){
                handleServiceMessage(i);
            }

        };


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Values are read and written in the file named by the prefname string instead of the
            // default preferences file.
            String prefname=getString(R.string.prefname);
            getPreferenceManager().setSharedPreferencesName(prefname);
            addPreferencesFromResource(R.xml.preferences);
            setHasOptionsMenu(true);
            // The casts assume the XML declares these keys with these types; a missing key would
            // fail when its listener is set.
            servicePref = findPreference(KEY_SERVICE_ON);
            folderPref = (EditTextPreference)findPreference(KEY_FOLDER_PREF);
            portPref = (EditTextPreference)findPreference(KEY_PORT_PREF);
            folderPref.setOnPreferenceChangeListener(this);
            servicePref.setOnPreferenceChangeListener(this);
            portPref.setOnPreferenceChangeListener(this);
            // Before Android Q with built-in primary storage, the location list offers the device
            // root plus each card directory from Utils. With two cards the entries are Device,
            // sdcard 1 and sdcard 2, and the values are the three absolute paths.
            if(!Environment.isExternalStorageRemovable() && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q){
                ListPreference lp = new ListPreference(getActivity());
                lp.setKey("sdcard_location");
                lp.setTitle("Sync Location");
                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();
                String mainkey = Environment.getExternalStorageDirectory().getAbsolutePath();
                keys.add("Device");
                values.add(mainkey);
                List<String> sdcards = Utils.getExternalDirsKitKat(getActivity(),true);
                for (int i = 0; i < sdcards.size(); i++) {
                    String sdcardKey = sdcards.get(i);
                    keys.add("sdcard " + Integer.toString(i + 1));
                    values.add(sdcardKey);
                }
                String[] ka = keys.toArray(new String[keys.size()]);
                String[] va = values.toArray(new String[values.size()]);
                lp.setEntries(ka);
                lp.setEntryValues(va);
                getPreferenceScreen().addPreference(lp);
                // Keeps the list disabled while the service_on checkbox is unchecked.
                lp.setDependency("service_on");
                lp.setOnPreferenceChangeListener(this);
            }else if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                ListPreference lp = new ListPreference(getActivity());
                lp.setKey("sdcard_location");
                lp.setTitle("Sync Location");
                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();
                String mainkey = Environment.getExternalStorageDirectory().getAbsolutePath();
                keys.add("Default");
                values.add(mainkey);
                String[] ka = keys.toArray(new String[keys.size()]);
                String[] va = values.toArray(new String[values.size()]);
                lp.setEntries(ka);
                lp.setEntryValues(va);
                getPreferenceScreen().addPreference(lp);
                lp.setDependency("service_on");
                lp.setOnPreferenceChangeListener(this);
            }
            // From Q on, the folder preference is removed and no location list was added, so
            // neither appears.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
                getPreferenceScreen().removePreference(folderPref);
            }
        }


        @Override
        public void onResume(){
            super.onResume();
            Activity act=getActivity();
            Settings s=new Settings(act);
            // Summaries come from Settings rather than from the raw preference text, so they show
            // the values Settings resolves.
            folderPref.setSummary(s.syncFolderName());
            portPref.setSummary(Integer.toString(s.port()));
            // Null from Q on, because the location list is never added there.
            Preference pf=findPreference("sdcard_location");
            if(pf!=null) {
                pf.setSummary(s.getSyncPath());
            }
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // The receiver is not exported, so other apps cannot deliver this action to it.
            ContextCompat.registerReceiver(act, br,new IntentFilter("cyledex.net.syncwifiservice"),ContextCompat.RECEIVER_NOT_EXPORTED);
        }


        @Override
        public void onPause(){
            super.onPause();
            Context actr=getActivity();
            // Mirrors the registrations made in onResume, so neither listener outlives the visible
            // fragment.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            actr.unregisterReceiver(br);
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            // A new Settings is built on every change so that it reads the value just saved.
            Settings s=new Settings(getActivity());
            if (key.equals(KEY_FOLDER_PREF)){
                folderPref.setSummary(s.syncFolderName());
            }
            else if(key.equals(KEY_PORT_PREF)){
                portPref.setSummary(Integer.toString(s.port()));
            }
            else if(key.equals(KEY_SERVICE_ON)){
                if(!s.serviceOn()){////because cannot veto preference change.
                    ((CheckBoxPreference)servicePref).setChecked(false);
                }
            }
            // A folder change also alters the full sync path, so the location summary is refreshed
            // for either key.
            if(key.equals("sdcard_location") || key.equals(KEY_FOLDER_PREF)) {
                Preference pf = findPreference("sdcard_location");
                if (pf != null) {
                    pf.setSummary(s.getSyncPath());
                }
            }
        }



        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The service is started or stopped before the checkbox value is saved, and the change
            // is always accepted.
            if (preference.getKey().equals(KEY_SERVICE_ON)){
                if((Boolean)newValue ){
                    startSyncService();
                    return true;
                }
                else{
                    stopSyncService();
                    return true;
                }
            }
            else if(preference.getKey().equals(KEY_FOLDER_PREF)){
                String newf= newValue.toString();
                // Rejects empty names, names containing either path separator, and a single dot.
                // For example, "music/new" is refused here, while "music" passes on to the write
                // test.
                if(newf.equals("") || newf.contains("/") || newf.contains("\\") || newf.equals(".")){
                    showErrorDialog("Invalid name","Please enter a valid name folder name");
                    return false;
                }
                Settings s=new Settings(getActivity());
                // The name is accepted only if a test file can be created in that folder under the
                // storage path.
                boolean writable=Utils.makeTestFile(Utils.pathCombine(s.getSdPath(),newf));
                if(writable){
                    return true;
                }
                else{
                    showErrorDialog("Invalid name","Please enter a valid name folder name");
                    return false;
                }
            }
            else if(preference.getKey().equals(KEY_PORT_PREF)){
                String newf= newValue.toString();
                // Only an empty value and "0" are refused here.
                if(newf.equals("") || newf.equals("0")){
                    showErrorDialog("Invalid port","Please enter a valid port name");
                    return false;
                }
                return true;
            }
            else if (preference.getKey().equals("sdcard_location")) {
                // The entry value is a directory path, and a test file is written there before the
                // choice is accepted.
                String loc=(String)newValue;
                if(Utils.makeTestFile(loc)){
                    return true;

                }
                else{
                    showErrorDialog("Sdcard not Writable","Unable to write to this sdcard");
                    return false;
                }
            }
            // Keys not handled above are accepted unchanged.
            return true;
        }


        private void stopSyncService(){
            Intent svc=new Intent(getActivity(),SyncService.class);
            getActivity().stopService(svc);
        }


        private void startSyncService(){
            Intent svc=new Intent(getActivity(),SyncService.class);
            getActivity().startService(svc);
        }


        /**
         * The int status is taken as an index into the Status enum's values. A missing or
         * out-of-range index leaves the status as UNKNOWN; for example, index 2 selects the third
         * constant.
         */
        private void handleServiceMessage(Intent msg){

            Bundle extras=msg.getExtras();
            Log.d(COMPONENT, String.format("handleServiceMessage() : %d/%s", extras.getInt("status"), extras.getString("param")));

            String param="";
            WirelessSyncServer.SyncServerListener.Status mode= WirelessSyncServer.SyncServerListener.Status.UNKNOWN;

            if (extras.containsKey("status")){
                int msgCode=extras.getInt("status");
                param=extras.getString("param");
                WirelessSyncServer.SyncServerListener.Status[] statuses= WirelessSyncServer.SyncServerListener.Status.values();
                if (msgCode >= 0 && msgCode < statuses.length) {
                    mode= statuses[msgCode];
                }
            }

            handleSyncEvent(mode, param);

        }



        /**
         * Only FAILSTART causes any action; every other status is ignored.
         */
        private void handleSyncEvent(WirelessSyncServer.SyncServerListener.Status status, String param){
            switch(status){
                case FAILSTART:
                    updateServicePref(false);
                    showErrorDialog("Service failed to start", String.format("%s : \nThis can happen if another program is using the port or android has reserved the port. Please change your port number and start again", param));
                    break;
            }
        }

        private  void showErrorDialog(String title, String text){
            Utils.showDialog(getActivity(), title, text, null);
        }



        /**
         * Writes the service flag through Settings rather than through the checkbox preference.
         */
        private void updateServicePref(boolean b){
            Settings s=new Settings(getActivity());
            s.updateServicePref(b);

        }


        /**
         * Home from inside the fragment starts a new SettingsActivity instead of navigating up.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

}
