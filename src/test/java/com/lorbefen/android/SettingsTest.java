/*
 * Tests the Settings preferences by calling their change or click listeners directly. It then
 * checks component state, CMF values, dialogs and started intents. voipAccount() gives a signed-up
 * account with VoIP on and stores the opened Settings in the field that change() reads, so it must
 * run before change() in the VoIP tests. The last two tests show that the country decides VoIP
 * behaviour: outside the US, turning it off needs a confirmation, and in the US it does not.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.SpannableString;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class SettingsTest extends Hosted {

	private Settings settings;

	/**
	 * Returns what the preference's change listener returns; false means the preference keeps its
	 * old value for now.
	 */
	private boolean change(String key, boolean value) {
		Preference preference = settings.findPreference(key);
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	/** An account with VoIP available on WiFi, as the server's update gives it. */
	private CMF voipAccount(String phone, String countryIso) throws Exception {
		Host.signUp(phone, countryIso);
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		CMF cmf = CMF.getInstance(settings);
		// A VoIP login plus WiFi availability is enough for getVoip() to report true, and the
		// assert confirms this before the tests rely on it.
		cmf.setVoipLogin("user", "secret", "localhost");
		cmf.setVoipWifi(true);
		assertTrue(cmf.getVoip());
		return cmf;
	}

	@Test
	public void interceptEnablesAndDisablesCallReceiver() throws Exception {
		Host.signUp("+12125550160", "US");
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		ComponentName receiver = new ComponentName(settings, CallReceiver.class);
		PackageManager pm = settings.getPackageManager();

		// Turning intercept off disables the CallReceiver component, and turning it back on
		// enables it again. The listener accepts both changes.
		assertTrue(change("intercept", false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
		assertTrue(change("intercept", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
	}

	@Test
	public void otherAppsCatchingCallsAreListedForUninstall() throws Exception {
		Host.signUp("+12125550161", "US");
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "com.example.dialer";
		other.activityInfo.name = "com.example.dialer.Catcher";
		other.nonLocalizedLabel = "Example Dialer";
		// A second app, whose label is a SpannableString, checks that a styled label is shown as
		// plain text.
		ResolveInfo styled = new ResolveInfo();
		styled.activityInfo = new ActivityInfo();
		styled.activityInfo.packageName = "com.example.styled";
		styled.activityInfo.name = "com.example.styled.Catcher";
		styled.nonLocalizedLabel = new SpannableString("Styled Dialer");
		Robolectric.setupActivity(Settings.class);
		ShadowPackageManager packages = shadowOf(Robolectric.setupActivity(Settings.class).getPackageManager());
		// Both apps are registered for the outgoing-call action, and Settings lists them as
		// conflicts.
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), other);
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), styled);
		// Settings is opened again after the resolve entries exist, so its conflicts category is
		// built from them.
		settings = Robolectric.buildActivity(Settings.class).setup().get();

		// Each conflicting app is a preference keyed by its package name and titled with its
		// label.
		PreferenceCategory conflicts = (PreferenceCategory) settings.findPreference("conflicts");
		assertEquals("Styled Dialer", conflicts.findPreference("com.example.styled").getTitle().toString());
		Preference app = conflicts.findPreference("com.example.dialer");
		assertEquals("Example Dialer", app.getTitle().toString());
		app.getOnPreferenceClickListener().onPreferenceClick(app);
		Intent uninstall = Host.nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// Clicking an entry starts an uninstall request for that package.
		assertEquals("package:com.example.dialer", uninstall.getDataString());
	}

	@Test
	public void voipOffOutsideTheUsAsksThenCallsGoByPhone() throws Exception {
		CMF cmf = voipAccount("+442079460104", "GB");
		// Outside the US the listener refuses the change and asks first, so VoIP stays on until
		// the dialog is accepted.
		assertFalse(change("voip", false));
		assertTrue(cmf.getVoip());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// Accepting the dialog unchecks the box and turns VoIP off.
		assertFalse(((CheckBoxPreference) settings.findPreference("voip")).isChecked());
		assertFalse(cmf.getVoip());

		Keypad keypad = Robolectric.buildActivity(Keypad.class).setup().get();
		Host.dial(keypad, "33142685300");
		keypad.findViewById(R.id.call).performClick();
		Host.settle();
		// With VoIP off, the GB account's call to a French number goes to the server as a web
		// callback, and no activity starts.
		assertEquals("+33142685300", Host.server().last("web-call").get("to"));
		assertNull(Host.nextStarted());
	}

	@Test
	public void inTheUsVoipTurnsOffWithoutAskingAndFastModeIsHidden() throws Exception {
		CMF cmf = voipAccount("+12125550162", "US");
		// In the US the fast_mode preference is not present.
		assertNull(settings.findPreference("fast_mode"));
		assertTrue(change("voip", false));
		// No dialog is created in this test, so getLatestAlertDialog() is null.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(cmf.getVoip());
	}
}
