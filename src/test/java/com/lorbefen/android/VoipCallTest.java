/*
 * Robolectric tests of the VoIP call screen, VoipCall. Each test first signs an account up on the
 * server through account(), then opens the screen from CallOptions or IncomingCall through
 * start(). start() stores the activity in the controller and call fields, which timerRuns() and
 * ringBack() then read, so those helpers only work after it. The tests drive the screen with
 * clicks, a broadcast and main-looper time from Host.pass and Host.settle. They check the SIP side
 * by reading SipManager's static instance and its LinphoneCore by reflection.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;
import com.lorbefen.android.util.SipManager;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class VoipCallTest extends Hosted {

	/**
	 * Stored by account() as the only Lorbefen contact. Its SIP user is formed the way account()
	 * forms logins: dropping the '+' gives "12125550176", and the "u" prefix gives "u12125550176",
	 * the caller used in farEndCallIsTaken().
	 */
	private static final String FRIEND = "+12125550176";
	/**
	 * Null until start() runs; the free-call and DTMF tests reach the activity only through it.
	 */
	private ActivityController<VoipCall> controller;
	private VoipCall call;

	/** A GB account with its SIP login stored, as the server's update gives it. */
	private CMF account(String phone) throws Exception {
		Host.signUp(phone, "GB");
		CMF cmf = CMF.getInstance(RuntimeEnvironment.getApplication());
		// The login comes from the number, so "+442079460111" becomes "u442079460111". "localhost"
		// is the SIP domain that outgoing VoIP calls are then addressed to, as the first test's
		// remote address shows.
		cmf.setVoipLogin("u" + phone.substring(1), "secret", "localhost");
		cmf.setVoipWifi(true);
		cmf.setLorbefenContacts(new JSONArray().put(FRIEND));
		return cmf;
	}

	/** Opens the call screen from the intent the app started, and lets the engine run a while. */
	private VoipCall start(Intent intent) {
		// Fails here, not later, if the click started some other screen.
		assertEquals(VoipCall.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(VoipCall.class, intent).setup();
		call = controller.get();
		// Gives the screen's delayed startup work 200 ms of looper time before the test inspects
		// it.
		Host.pass(200);
		return call;
	}

	/** Places the call from CallOptions, as a keypad call with VoIP available opens it. */
	private VoipCall fromCallOptions(String callTo, int button) {
		// button is R.id.voip_call for a paid SIP call or R.id.free_call for a call the server
		// sets up.
		CallOptions options = Robolectric.buildActivity(CallOptions.class, new Intent().putExtra(CallOptions.CALL_TO, callTo)).setup().get();
		options.findViewById(button).performClick();
		return start(Host.nextStarted());
	}

	private String remoteAddress() {
		// Only meaningful once a call exists on the core: the helper reads the private static
		// instance, then its core field.
		Object core = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SipManager.class, "instance"), "core");
		return ((LinphoneCore) core).getCurrentCall().getRemoteAddress();
	}

	private boolean timerRuns() {
		// The timer counts as running only when the chronometer shows and the connecting view is
		// gone.
		return call.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE
				&& call.findViewById(R.id.connecting).getVisibility() == View.GONE;
	}

	private MediaPlayer ringBack() {
		// The screen's private player field; the tests treat null as no ringback playing.
		return ReflectionHelpers.getField(call, "player");
	}

	/** The far end calls in, as the server has it do for a free call, and the call comes up. */
	private void farEndCallIsTaken() {
		// Simulates the incoming SIP call from FRIEND's SIP user that a free call waits for.
		LinphoneCore.receiveCall("sip:u12125550176@sip3.voip.example");
		Host.pass(100);
		assertTrue(SipManager.isInCall());
		// Once the call is up, the ringback must have been cleared, not just paused.
		assertNull(ringBack());
		assertTrue(timerRuns());
	}

	@Test
	public void voipCallRegistersCallsAndEnds() throws Exception {
		account("+442079460111");
		fromCallOptions("+33142685300", R.id.voip_call);
		assertTrue(SipManager.isInCall());
		assertEquals("sip:+33142685300@localhost:5060", remoteAddress());
		assertTrue(timerRuns());
		NotificationManager notifications = (NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 999 stands for the ongoing call.
		assertTrue(shadowOf(notifications).getNotification(999) != null);
		// 1100 ms of looper time passes before the quality label is read; the device is on the
		// WiFi network that Host.start() set.
		Host.pass(1100);
		assertEquals("WiFi connection: Excellent", ((TextView) call.findViewById(R.id.network_quality)).getText().toString());

		call.findViewById(R.id.end_call).performClick();
		assertTrue(call.isFinishing());
		assertFalse(SipManager.isInCall());
		// The notification is checked only after destroy(), so removing it at any point up to
		// destruction passes.
		controller.destroy();
		assertNull(shadowOf(notifications).getNotification(999));
	}

	@Test
	public void freeCallRingsBackRequestsTheCallAndAcceptsTheFarEnd() throws Exception {
		account("+442079460112");
		// A free call places no SIP call; it asks the server to connect, with "to" set to the
		// dialled number.
		fromCallOptions(FRIEND, R.id.free_call);
		Host.settle();
		assertEquals(FRIEND, Host.server().last("request-call").get("to"));
		MediaPlayer first = ringBack();
		assertTrue(first.isPlaying());
		assertFalse(SipManager.isInCall());

		// the engine registers once more before the far end calls in: one ringback plays
		SipManager.getInstance(call).register("sip:u442079460112@sip3.voip.example:5060", "secret", 5060);
		Host.pass(100);
		Host.settle();
		// END is the shadow's state after release(), so the first ringback player was released
		// rather than left beside a second one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		farEndCallIsTaken();
	}

	@Test
	public void voipCallRedialAfterAFailureCallsBySipAgain() throws Exception {
		// The domain carries port 70000, above the highest port 65535, and the test expects the
		// call to fail with the alert below.
		account("+442079460116").setVoipLogin("u442079460116", "secret", "localhost:70000");
		// Captured before dialling, so assertSame later proves that Redial of a VoIP call sent no
		// request-call.
		Map<String, String> request = Host.server().last("request-call");
		fromCallOptions("+33142685300", R.id.voip_call);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to place call, please try again", shadowOf(alert).getMessage().toString());

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertNull(ringBack());
		assertSame(request, Host.server().last("request-call"));
		// A new dialog means the redial was tried and failed again.
		assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eachTypedToneIsSentOnceAndADeletionSendsNone() throws Exception {
		account("+442079460117");
		fromCallOptions("+33142685300", R.id.voip_call);
		final StringBuilder tones = new StringBuilder();
		SipManager manager = ReflectionHelpers.getStaticField(SipManager.class, "instance");
		// The core is swapped after the call is placed, so only tones typed afterwards are
		// recorded.
		ReflectionHelpers.setField(manager, "core", new LinphoneCore(manager) {
			@Override
			public void sendDtmf(char digit) {
				tones.append(digit);
			}
		});
		EditText dtmf = call.findViewById(R.id.dtmf);
		dtmf.append("1");
		dtmf.append("#");
		// Removes the '#' from "1#"; the expected "1#" proves that a deletion sends no tone and
		// each append sent exactly one.
		dtmf.getText().delete(1, 2);
		assertEquals("1#", tones.toString());
	}

	@Test
	public void freeCallWithNoAnswerIn45SecondsIsDismissedAndRedialConnects() throws Exception {
		account("+442079460113");
		fromCallOptions(FRIEND, R.id.free_call);
		Host.settle();
		// 45000 ms is the no-answer limit; after it the server gets dismiss-call with the friend's
		// number as "from".
		Host.pass(45000);
		Host.settle();
		assertEquals(FRIEND, Host.server().last("dismiss-call").get("from"));
		// Kept so assertNotSame can prove that Redial sent a fresh request-call.
		Map<String, String> request = Host.server().last("request-call");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(VoipCall.ERROR_NO_ANSWER, shadowOf(alert).getMessage().toString());
		assertFalse(SipManager.isInCall());

		// Redial asks for the call again and waits 45 s once more; then the far end's call is taken
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertNotSame(request, Host.server().last("request-call"));
		assertTrue(ringBack().isPlaying());
		Host.pass(45000);
		// The second 45 s wait also stops and clears the ringback before its alert shows.
		assertNull(ringBack());
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(VoipCall.ERROR_NO_ANSWER, shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		farEndCallIsTaken();
	}

	@Test
	public void acceptedIncomingCallCallsTheCallersSipUser() throws Exception {
		account("+442079460114");
		IncomingCall incoming = Robolectric.buildActivity(IncomingCall.class, new Intent()
				.putExtra(IncomingCall.INCOMING_NUMBER, FRIEND).putExtra(IncomingCall.INCOMING_SIP_USER, "u12125550176")).setup().get();
		incoming.findViewById(R.id.accept).performClick();
		assertTrue(incoming.isFinishing());
		start(Host.nextStarted());
		assertEquals("sip:u12125550176@sip3.voip.example:5060", remoteAddress());
		assertTrue(timerRuns());
		assertEquals("Free Call", ((TextView) call.findViewById(R.id.call_to)).getText().toString());
	}

	@Test
	public void phoneCallGoingOffHookEndsTheVoipCall() throws Exception {
		account("+442079460115");
		fromCallOptions("+33142685300", R.id.voip_call);
		assertTrue(SipManager.isInCall());
		// Going off-hook on the phone network must end the SIP call and close the screen within
		// 100 ms of looper time.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		Host.pass(100);
		assertTrue(call.isFinishing());
		assertFalse(SipManager.isInCall());
	}
}
