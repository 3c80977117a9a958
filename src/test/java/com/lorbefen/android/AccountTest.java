/*
 * Robolectric tests of the Account screen, run with the Host helpers that sign up an account and
 * capture started intents. Each test signs up a fresh number and opens the activity through
 * open(). It then clicks views or dialog buttons and checks the shown text, values stored in CMF,
 * or the next started intent.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends Hosted {

	private Account account;

	/**
	 * Builds the activity through setup and then calls Host.settle, so checks run after the
	 * screen's server work has been handled.
	 */
	private Account open() throws Exception {
		account = Robolectric.buildActivity(Account.class).setup().get();
		Host.settle();
		return account;
	}

	/**
	 * Returns the intent the click started, which is used to check each row's target activity or
	 * WebClient URL.
	 */
	private Intent click(int id) {
		account.findViewById(id).performClick();
		return Host.nextStarted();
	}

	@Test
	public void balanceFromTheServerAndEachRowOpensItsScreen() throws Exception {
		String pin = Host.signUp("+12125550155", "US");
		// A web call is made before the screen opens, and the balance shown must equal the one CMF
		// caches as the last balance.
		Host.get("web-call", "rpin", pin, "to", "+442079460958");
		open();
		assertEquals("+1 212-555-0155", ((TextView) account.findViewById(R.id.my_phone)).getText().toString());
		assertEquals("$9.98", ((TextView) account.findViewById(R.id.my_balance)).getText().toString());
		assertEquals("$9.98", CMF.getInstance(account).getLastBalance());

		assertEquals(Invite.class.getName(), click(R.id.earn_free_credit).getComponent().getClassName());
		assertEquals("/mobile/add_credit", click(R.id.add_credit).getStringExtra(WebClient.URL));
		assertEquals("/mobile/manage_autorefill", click(R.id.auto_refill).getStringExtra(WebClient.URL));
		assertEquals("/mobile/purchase_history", click(R.id.purchase_history).getStringExtra(WebClient.URL));
		// The rates page is opened with voip=false.
		assertEquals("/mobile/rates?voip=false", click(R.id.calling_rates).getStringExtra(WebClient.URL));
		assertEquals(Settings.class.getName(), click(R.id.app_settings).getComponent().getClassName());
	}

	@Test
	public void resetAccountClearsItAndOpensRegister() throws Exception {
		Host.signUp("+12125550157", "US");
		open();
		account.findViewById(R.id.reset_account).performClick();
		// Confirming the reset through the positive button clears the remote pin, starts Register
		// and finishes Account.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertNull(CMF.getInstance(account).getRemotePin());
		assertEquals(Register.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertTrue(account.isFinishing());
	}

	@Test
	public void rateDialogComesAfterSevenDaysUntilAnswered() throws Exception {
		Host.signUp("+12125550158", "US");
		Context app = RuntimeEnvironment.getApplication();
		long day = 24 * 60 * 60 * 1000L;
		// With first_launch six days back no dialog appears; at eight days back the rate dialog
		// shows. Answering it with the negative button leaves getRateDialog false.
		app.getSharedPreferences("lorbefen", Context.MODE_PRIVATE).edit().putLong("first_launch", System.currentTimeMillis() - 6 * day).commit();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		app.getSharedPreferences("lorbefen", Context.MODE_PRIVATE).edit().putLong("first_launch", System.currentTimeMillis() - 8 * day).commit();
		open();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Lorbefen", shadowOf(rate).getTitle().toString());
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertFalse(CMF.getInstance(app).getRateDialog());
	}

	/**
	 * Picks the dialog's negative button, which takes the by-phone route, and returns the started
	 * intent, or null when nothing started.
	 */
	private Intent callCustomerService() throws Exception {
		open().findViewById(R.id.customer_service).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		return Host.nextStarted();
	}

	@Test
	public void customerServiceByPhoneDialsInTheUsElseUsesVoip() throws Exception {
		Host.signUp("+12125550159", "US");
		// A US account gets an ACTION_CALL tel: intent. After the country is changed to GB the
		// call goes through VoipCall with CALL_TO set. After Host.network(-1, 0) nothing starts,
		// and an alert asks for an internet connection.
		Intent dial = callCustomerService();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+12125550190", dial.getDataString());

		CMF.getInstance(account).setCountryIso("GB");
		Intent voip = callCustomerService();
		assertEquals(VoipCall.class.getName(), voip.getComponent().getClassName());
		assertEquals("+12125550191", voip.getStringExtra(VoipCall.CALL_TO));

		Host.network(-1, 0);
		assertNull(callCustomerService());
		assertEquals("You need internet connection to contact customer service.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
