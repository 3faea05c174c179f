/*
 * Shows the app's preference screen from a resource, stored in a named shared-preferences file,
 * and checks edits before they are saved. Folder names, port values and storage locations are
 * validated in onPreferenceChange, and toggling the service preference starts or stops
 * SyncService. When primary external storage is built in, onCreate also adds a list of writable
 * storage roots. Between onResume and onPause the activity listens for preference changes, which
 * refresh summaries from Settings, and for service broadcasts, which on a failed start clear the
 * service flag and show an error dialog.
 */
package cyledex.net.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;

import de.jalsatix.open.Device;
import de.jalsatix.open.Environment2;
import de.jalsatix.open.NoSecondaryStorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cyledex.net.service.SyncService;
import cyledex.net.service.WirelessSyncServer;
import cyledex.net.synctuneswireless.R;
import cyledex.net.synctuneswireless.Settings;
import cyledex.net.synctuneswireless.Utils;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys must match those in the preferences resource, because onCreate looks the preferences up
	 * by these strings and then casts them and attaches listeners to them.
	 */
	private static final String KEY_FOLDER_PREF = "sync_path";
	private static final String KEY_PORT_PREF = "port";

	private static final String KEY_SERVICE_ON = "service_on";

	/**
	 * Log tag used by handleServiceMessage.
	 */
	private final static String COMPONENT = "SYNCTUNES_SettingsActivity";

	private EditTextPreference folderPref = null;
	private EditTextPreference portPref = null;
	private Preference servicePref = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// use the private shared preferences

		String prefname = getString(R.string.prefname);
		// Must run before addPreferencesFromResource so the inflated preferences read and write
		// the named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(prefname);

		addPreferencesFromResource(R.xml.preferences);

		// get a ref to the folder preference.

		servicePref = findPreference(KEY_SERVICE_ON);
		// Cast to EditTextPreference, so the resource must declare these two keys as text
		// preferences.
		folderPref = (EditTextPreference) findPreference(KEY_FOLDER_PREF);
		portPref = (EditTextPreference) findPreference(KEY_PORT_PREF);

		// both need validation
		folderPref.setOnPreferenceChangeListener(this);
		// Each of these preferences sends its changes through onPreferenceChange, which can reject
		// a value by returning false.
		servicePref.setOnPreferenceChangeListener(this);
		portPref.setOnPreferenceChangeListener(this);

		// The storage picker is built only on API 11 and later, and only when primary storage is
		// not removable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!Environment.isExternalStorageRemovable()) {
				ListPreference lp = new ListPreference(this);
				lp.setKey("sdcard_location");
				lp.setTitle("Sync Location");
				// add the static sdcard

				ArrayList<String> chars = new ArrayList<String>();
				ArrayList<String> vals = new ArrayList<String>();
				File f = Environment.getExternalStorageDirectory();
				String path = f.getAbsolutePath();
				// The first entry is always the primary storage path, labelled Default.
				chars.add("Default");
				vals.add(path);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// On KitKat and later the extra entries come straight from
					// Utils.getExternalDirsKitKat, and each path serves as both label and value.
					List<String> mounts = Utils.getExternalDirsKitKat(this,
							true);

					for (int i = 0; i < mounts.size(); i++) {
						String m = mounts.get(i);
						chars.add(m);
						vals.add(m);
					}

				}

				else {

					Device d = null;
					try {
						// Older releases probe for secondary storage, and when none is found the
						// exception is printed and d stays null.
						d = Environment2.getSecondaryExternalStorage();
					} catch (NoSecondaryStorageException e1) {

						e1.printStackTrace();
					}
					if (d != null) {

						// The secondary mount is added only if it differs from the primary path
						// and a test file can be written there.
						if (!path.equals(d.getMountPoint().trim())) {
							String mnt = d.getMountPoint().trim();
							boolean exsists = Utils.makeTestFile(mnt);
							if (exsists) {
								chars.add(d.getMountPoint());
								vals.add(mnt);
							}
						}

					}
					// test the mount points
					List<String> mPoints = Utils.getExternalMounts();

					// Each remaining mount point is skipped if it is null or already listed, and
					// is kept only if it is writable, so a mount added above is not repeated.
					for (String point : mPoints) {

						if (point == null)
							continue;
						if (vals.contains(point))
							continue;

						boolean works = Utils.makeTestFile(point);
						if (works) {

							chars.add(point);
							vals.add(point);
						}
					}

				}

				// ListPreference takes arrays, so both lists are copied into String arrays of
				// matching length.
				String[] charSeq = new String[chars.size()];
				charSeq = chars.toArray(charSeq);

				String[] valSeq = new String[vals.size()];
				valSeq = vals.toArray(valSeq);

				lp.setEntries(charSeq);
				lp.setEntryValues(valSeq);

				// add the list to the current layout

				getPreferenceScreen().addPreference(lp);
				// Ties the list's enabled state to the service preference, and the list is added
				// to the screen first so the dependency key can be found.
				lp.setDependency(KEY_SERVICE_ON);

				// Storage choices also go through onPreferenceChange, which rejects a location
				// that fails the write test.
				lp.setOnPreferenceChangeListener(this);

			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Summaries are reloaded from Settings each time the screen comes back, since stored
		// values may have changed while it was hidden.
		Settings settings = new Settings(this);

		folderPref.setSummary(settings.syncFolderName());
		portPref.setSummary(Integer.toString(settings.port()));
		Preference sdpref = findPreference("sdcard_location");
		if (sdpref != null) {
			sdpref.setSummary(settings.getSyncPath());
		}
		// The listener and receiver registered here are removed again in onPause, so both run only
		// while the activity is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// start listening for service messages

		this.registerReceiver(statusReceiver,
				new IntentFilter("cyledex.net.syncwifiservice"));

	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		// stop listening for service messages

		unregisterReceiver(statusReceiver);

	}

	/**
	 * Runs after a value is stored, builds a new Settings to read it, and updates the matching
	 * summary.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Settings settings = new Settings(this);

		if (key.equals(KEY_FOLDER_PREF)) {
			folderPref.setSummary(settings.syncFolderName());
		}

		else if (key.equals(KEY_PORT_PREF)) {
			portPref.setSummary(Integer.toString(settings.port()));
		}

		else if (key.equals(KEY_SERVICE_ON)) {
			// When the stored service flag reads false, the checkbox is unchecked so the screen
			// matches the stored value.
			if (!settings.serviceOn()) {

				((CheckBoxPreference) servicePref).setChecked(false);

			}
		}

		// The storage summary is refreshed when either the location or the folder name changes.
		if (key.equals("sdcard_location") || key.equals(KEY_FOLDER_PREF)) {
			Preference sdpref = findPreference("sdcard_location");
			if (sdpref != null) {
				sdpref.setSummary(settings.getSyncPath());
			}
		}

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newvalue) {

		// Returning false keeps the old value, while the service toggle is always accepted after
		// starting or stopping the service.
		if (preference.getKey().equals(KEY_SERVICE_ON)) {

			if (((Boolean) newvalue))
				startSyncService();
			else
				stopSyncService();

		}

		else if (preference.getKey().equals(KEY_FOLDER_PREF)) {
			String name = newvalue.toString();

			boolean valid = true;

			// Rejects an empty name, a name containing either slash, and "."; for example
			// "music/new" fails here, while "Music" goes on to the directory check.
			if ((name.equals("") || name.contains("/") || name.contains("\\") || name
					.equals("."))) {
				valid = false;
			}

			else {

				// The folder is accepted only if it already exists as a directory in the
				// chosen sync location or can be created there.
				String full = String.format("%s/%s", new Settings(this).getSdPath(), name);

				File dir = new File(full);

				// An existing directory is accepted as it is; otherwise mkdirs must succeed, so a
				// plain file with that name makes the name invalid.
				if (dir.exists() && dir.isDirectory()) {

				} else if (!dir.mkdirs())
					valid = false;
			}

			if (!valid) {

				showErrorDialog("Invalid name",
						"Please enter a valid name folder name");
				return false;

			}
		}

		else if (preference.getKey().equals(KEY_PORT_PREF)) {
			String value = newvalue.toString();
			// Only the exact strings "" and "0" are rejected, and any other text is stored as
			// given.
			if (value.equals("") || value.equals("0")) {

				showErrorDialog("Invalid port",
						"Please enter a valid port name");
				return false;

			}

		} else if (preference.getKey().equals("sdcard_location")) {

			// The chosen path must pass a test-file write before it is stored.
			if (!Utils.makeTestFile((String) newvalue)) {
				showErrorDialog("Sdcard not Writable",
						"Unable to write to this sdcard");
				return false;
			}

		}

		// true is needed to update the view
		return true;
	}

	private void stopSyncService() {
		// Both service methods use an explicit intent aimed at SyncService.
		stopService(new Intent(this, SyncService.class));

	}

	private void startSyncService() {
		startService(new Intent(this, SyncService.class));

	}

	/***********************************************************************
	 * Handle the broadcasts from the service * *
	 ***********************************************************************/

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		// Runs on the main thread, so handleSyncEvent can show a dialog directly.
		@Override
		public void onReceive(Context context, Intent intent) {

			handleServiceMessage(intent);

		}
	};

	private void handleServiceMessage(Intent intent) {

		Bundle bundle = intent.getExtras();

		Log.d(COMPONENT, (String.format("handleServiceMessage() : %d/%s",
				bundle.getInt("status"), bundle.getString("param"))));

		// Status stays UNKNOWN with an empty param when no status extra is present; otherwise the
		// int is used as an ordinal into Status, so the sender must use the same enum order.
		WirelessSyncServer.SyncServerListener.Status status = WirelessSyncServer.SyncServerListener.Status.UNKNOWN;
		String param = "";

		if (bundle.containsKey("status")) {

			int istatus = bundle.getInt("status");
			param = bundle.getString("param");
			status = WirelessSyncServer.SyncServerListener.Status.values()[istatus];
		}

		handleSyncEvent(status, param);
	}

	/***********************************************************************
	 * Handles the Sync events that were generated on the background * *
	 **********************************************************************/

	private void handleSyncEvent(WirelessSyncServer.SyncServerListener.Status status, String param) {

		// Only FAILSTART is acted on, and every other status is ignored.
		switch (status) {
		case FAILSTART:

			// The stored service flag is cleared through Settings before the error is shown, with
			// the service's param leading the message.
			updateServicePref(false);

			showErrorDialog(
					"Service failed to start",
					String.format(
							"%s : \n"
									+ "This can happen if another program is using the port or android has"
									+ " reserved the port. Please change your"
									+ " port number and start again", param));

			break;
		default:

			break;
		}
	}

	private void showErrorDialog(String title, String msg) {
		// Shared by the validation errors and the service start error.
		Utils.ShowDialog(this, title, msg, null);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding any items leaves the options menu empty.
		return true;
	}

	private void updateServicePref(boolean checked) {

		Settings settings = new Settings(this);
		settings.updateServicePref(checked);
	}

}
