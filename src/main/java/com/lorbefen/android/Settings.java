/*
 * Shows the app's settings screen built from XML and trims it to fit the build and the stored
 * country. The notification entry is always removed, direct dial is kept only in debug builds, and
 * fast mode is hidden for US users. Each resume rebuilds a list of other apps that also receive
 * outgoing-call broadcasts, and tapping one opens the system uninstall prompt. Preference changes
 * are written through CMF or switch the CallReceiver component on or off. Analytics tracking is
 * started and stopped with the activity.
 */
package com.lorbefen.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.lorbefen.android.util.CMF;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {

	/**
	 * These keys must match the keys in R.xml.settings, because findPreference and
	 * onPreferenceChange look preferences up by them.
	 */
	private static String KEY_USER_SETTINGS = "user_settings";
	private static String KEY_CONFLICTS = "conflicts";
	private static String KEY_INTERCEPT = "intercept";
	private static String KEY_NOTIFICATION = "notification";
	private static String KEY_DIRECT_DIAL = "direct_dial";
	private static String KEY_VOIP = "voip";
	private static String KEY_FAST_MODE = "fast_mode";
	
	private List<ResolveInfo> receivers;
	private CheckBoxPreference voipSetting;
	private CMF cmf;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cmf = CMF.getInstance(this);
		
		addPreferencesFromResource(R.xml.settings);
		
		PreferenceCategory userSettings = (PreferenceCategory) findPreference(KEY_USER_SETTINGS);
		
		findPreference(KEY_INTERCEPT).setOnPreferenceChangeListener(this);
		voipSetting = (CheckBoxPreference) findPreference(KEY_VOIP);
		voipSetting.setOnPreferenceChangeListener(this);
		userSettings.removePreference(findPreference(KEY_NOTIFICATION));
		
		if (getResources().getBoolean(R.bool.debug)) {
			findPreference(KEY_DIRECT_DIAL).setOnPreferenceChangeListener(this);
		} else {
			userSettings.removePreference(findPreference(KEY_DIRECT_DIAL));
		}
		
		// Uses the country stored in CMF at registration.
		if ("US".equals(cmf.getCountryIso())) {
			userSettings.removePreference(findPreference(KEY_FAST_MODE));
		} else {
			findPreference(KEY_FAST_MODE).setOnPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		PreferenceScreen settings = getPreferenceScreen();
		PreferenceCategory conflicts = (PreferenceCategory)findPreference(KEY_CONFLICTS);
		// Drops the old list first so returning from an uninstall rebuilds it without stale or
		// duplicate entries.
		if (null != conflicts) {
			settings.removePreference(conflicts);
		}
		
		// List other apps that also intercept outgoing calls and offer to uninstall them
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		receivers = getPackageManager().queryBroadcastReceivers(intent, 0);
		
		// The list appears only if a receiver besides this app exists. If only this app receives
		// the broadcast, no list is shown; this app plus one other gives a list with a single
		// entry.
		if (receivers != null && ! receivers.isEmpty() &&
			!(receivers.size() == 1 && receivers.get(0).activityInfo.packageName.equals(getPackageName()))) {
			conflicts = new PreferenceCategory(this);
			conflicts.setTitle(getString(R.string.settings_conflict_title));
			conflicts.setKey(KEY_CONFLICTS);
			settings.addPreference(conflicts);
			
			for (ResolveInfo ri : receivers) {
				if (!ri.activityInfo.packageName.equals(getPackageName())) {
					String appName = ri.loadLabel(getPackageManager()).toString();
					Preference app = new Preference(this);
					// The package name is the key, and onPreferenceClick turns it into a package
					// URI.
					app.setKey(ri.activityInfo.packageName);
					app.setTitle(appName);
					app.setSummary(getString(R.string.settings_conflict_summary, appName));
					app.setOnPreferenceClickListener(this);
					conflicts.addPreference(app);
				}
			}
		}		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Builds a "package:<name>" URI, which ACTION_DELETE uses to ask the system to uninstall
		// that app.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + preference.getKey()));
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the preference save the new value; false leaves the stored value as
		// it was.
		boolean result = true;
		String key = preference.getKey();
		
		if (key.equals(KEY_INTERCEPT)) {
			// Enables or disables the CallReceiver component itself; DONT_KILL_APP keeps the
			// running process alive through the change.
			int state = (Boolean) newValue ? 
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			
			ComponentName component = new ComponentName(this, CallReceiver.class);
			getPackageManager().setComponentEnabledSetting(
				component,state, PackageManager.DONT_KILL_APP);
			
		} else if (key.equals(KEY_NOTIFICATION)) {
			if ((Boolean) newValue) {
				C2DMReceiver.register(this);
			} else {
				C2DMReceiver.unregister(this);
			}
			
		} else if (key.equals(KEY_VOIP)) {
			Boolean voip = (Boolean) newValue;
			// Turning VoIP off outside the US needs a confirmation, so the change is rejected for
			// now. If the user continues, the dialog saves false and unchecks the box by hand.
			// Turning it on, or any change for a US user, is saved at once.
			if (!"US".equals(cmf.getCountryIso()) && !voip) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.network_confirm_local_title))
					.setMessage(getString(R.string.network_confirm_local_message))
					.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.continue_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cmf.setVoip(false);
							voipSetting.setChecked(false);
							dialog.dismiss();
						}
					});
				builder.create().show();
				result = false;
			} else {
				cmf.setVoip(voip);
			}
			
		} else if (key.equals(KEY_DIRECT_DIAL)) {
			cmf.setDirectDialSetting((Boolean)newValue);
			
		} else if (key.equals(KEY_FAST_MODE)) {
			cmf.setAutoPinFastMode((Boolean)newValue);
			
		} else {
			// An unrecognised key is rejected.
			result = false;
		}
		return result;
	}
}
