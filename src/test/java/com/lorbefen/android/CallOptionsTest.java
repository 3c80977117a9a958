/*
 * Robolectric tests of CallOptions, opened for one destination passed as the CALL_TO extra. The
 * tests cover rates from the server or from the cache, greyed options and alerts when offline, a
 * roaming prompt before a phone call, and a free call versus an invite depending on whether the
 * number is among the service's contacts. text() and alertAfterClicking() read results back from
 * views and from the latest alert.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CallOptionsTest extends Hosted {

	private CallOptions options;

	private CallOptions open(String callTo) throws Exception {
		options = Robolectric.buildActivity(CallOptions.class, new Intent().putExtra(CallOptions.CALL_TO, callTo)).setup().get();
		Host.settle();
		return options;
	}

	private String text(int id) {
		return ((TextView) options.findViewById(id)).getText().toString();
	}

	/**
	 * Each call reads the message of the dialog opened by that click.
	 */
	private String alertAfterClicking(int id) {
		options.findViewById(id).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void offlineShowsCachedRatesGreyedAndAlerts() throws Exception {
		Host.signUp("+12125550169", "US");
		// A cached rate for the number, phone 3.3 and voip 1.1, is what the offline screen shows
		// as "3.3 c/min" and "1.1 c/min".
		CMF.getInstance(RuntimeEnvironment.getApplication()).setCallingRate("+447400123456", new JSONObject("{phone:3.3,voip:1.1}"));
		Host.network(-1, 0);
		open("+447400123456");
		assertEquals("3.3 c/min", text(R.id.pstn_rate));
		assertEquals("1.1 c/min", text(R.id.voip_rate));
		assertEquals("No Internet connection", text(R.id.connection));
		// Offline, the VoIP and invite titles turn lightgray, and clicking either shows an alert
		// instead of acting.
		int gray = options.getResources().getColor(R.color.lightgray);
		assertEquals(gray, ((TextView) options.findViewById(R.id.voip_title)).getCurrentTextColor());
		assertEquals(gray, ((TextView) options.findViewById(R.id.invite_title)).getCurrentTextColor());

		assertEquals(options.getString(R.string.internet_required), alertAfterClicking(R.id.voip_call));
		assertEquals(options.getString(R.string.invite_no_internet), alertAfterClicking(R.id.invite));
		// The info buttons show their explanations whether online or not.
		assertEquals(options.getString(R.string.lorbefen_call_info), alertAfterClicking(R.id.pstn_info));
		assertEquals(options.getString(R.string.internet_call_info), alertAfterClicking(R.id.voip_info));
	}

	@Test
	public void onlineShowsTheServersRatesAndKeepsThem() throws Exception {
		Host.signUp("+12125550172", "US");
		open("+447400123456");
		// Online, the server's rates are shown, the number line gets its formatted number and line
		// type, and the phone rate is stored in the CMF cache for later offline use.
		assertEquals("2.0 c/min", text(R.id.pstn_rate));
		assertEquals("1.0 c/min", text(R.id.voip_rate));
		assertEquals("+44 7400 123456 mobile", text(R.id.number));
		assertEquals("WiFi connection", text(R.id.connection));
		assertEquals(2.0, CMF.getInstance(options).getCallingRate("+447400123456").getDouble("phone"), 0);
	}

	@Test
	public void roamingAsksBeforeAPhoneCall() throws Exception {
		Host.signUp("+442079460108", "GB");
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// With roaming set, a phone call first shows "Roaming Detected". Only after the positive
		// button does the web-call request reach the server with this destination.
		shadowOf(tm).setIsNetworkRoaming(true);
		open("+33142685300");
		options.findViewById(R.id.pstn_call).performClick();
		assertEquals("Roaming Detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("+33142685300", Host.server().last("web-call").get("to"));
	}

	@Test
	public void freeCallForTheServicesUsersInviteForOthers() throws Exception {
		Host.signUp("+12125550173", "US");
		// A number stored among the service's contacts shows free_call and hides invite, and
		// free_call starts VoipCall with P2P_OUTGOING true. Any other number shows invite instead,
		// which posts invite with free_call=1 and then opens an SMS to that number.
		CMF.getInstance(RuntimeEnvironment.getApplication()).setLorbefenContacts(new JSONArray().put("+12125550174"));
		open("+12125550174");
		assertEquals(View.VISIBLE, options.findViewById(R.id.free_call).getVisibility());
		assertEquals(View.GONE, options.findViewById(R.id.invite).getVisibility());
		options.findViewById(R.id.free_call).performClick();
		Intent free = Host.nextStarted();
		assertEquals(VoipCall.class.getName(), free.getComponent().getClassName());
		assertTrue(free.getBooleanExtra(VoipCall.P2P_OUTGOING, false));

		open("+33142685300");
		assertEquals(View.GONE, options.findViewById(R.id.free_call).getVisibility());
		options.findViewById(R.id.invite).performClick();
		Host.settle();
		assertEquals("1", Host.server().last("invite").get("free_call"));
		Intent sms = Host.nextStarted();
		assertEquals("sms:+33142685300", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("call me for free"));
	}
}
