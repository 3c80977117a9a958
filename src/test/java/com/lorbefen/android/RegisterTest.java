/*
 * Exercises the Register screen: refusal of empty and foreign numbers, the confirm dialog, and the
 * legal and contact links. A new phone moves on to Verify, while a phone the server already knows
 * goes straight to LorbefenTab. open() fills the register and phone fields that
 * activateAndConfirm() and the tests use.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends Hosted {

	private Register register;
	private EditText phone;

	private void open() {
		register = Robolectric.buildActivity(Register.class).setup().get();
		phone = register.findViewById(R.id.phone_number);
	}

	/**
	 * Types the number, focuses the field, presses activate and accepts the confirm dialog. A
	 * refused number shows no dialog, so this helper suits only numbers that pass.
	 */
	private void activateAndConfirm(String number) throws Exception {
		phone.setText(number);
		shadowOf(register).setCurrentFocus(phone);
		register.findViewById(R.id.activate).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	@Test
	public void emptyOrInvalidNumberIsRefusedAndEnterSubmits() {
		open();
		phone.setText("  ");
		// Pressing Enter on the field submits just as the activate button does, and whitespace
		// counts as empty.
		phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(register.getString(R.string.enter_phone_number), ShadowToast.getTextOfLatestToast());

		phone.setText("+442079460958"); // a number, but not one of the chosen country
		register.findViewById(R.id.activate).performClick();
		assertEquals(register.getString(R.string.enter_valid_number), ShadowToast.getTextOfLatestToast());
		// Refused numbers stop at a toast, and no confirm dialog is shown.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void validNumberIsConfirmedAndVerified() throws Exception {
		open();
		activateAndConfirm("(212) 555-0142");

		// The input "(212) 555-0142" becomes "+12125550142" with the US country code. The server
		// holds a code for that number, and it is also the stored device number.
		assertNotNull(Host.server().codeFor("+12125550142"));
		assertEquals(Verify.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertEquals("+12125550142", CMF.getInstance(register).getDevicePhoneNumber());
		// Register finishes itself after starting Verify.
		assertTrue(register.isFinishing());
	}

	@Test
	public void knownPhoneSkipsVerification() throws Exception {
		// Host.account creates the account on the server beforehand, so confirming the same number
		// without its country code logs straight in.
		Host.account("+12125550143", "US");
		open();
		activateAndConfirm("2125550143");

		CMF cmf = CMF.getInstance(register);
		assertNotNull(cmf.getRemotePin());
		assertTrue(cmf.getDirectDialSetting());
		assertEquals("+12125550100", cmf.getNextAvailableDirectDial());
		assertEquals(LorbefenTab.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void legalAndContactUsOpenTheirScreens() {
		open();
		register.findViewById(R.id.legal).performClick();
		Intent legal = Host.nextStarted();
		assertEquals(WebClient.class.getName(), legal.getComponent().getClassName());
		// The legal screen gets a path, not a full URL, in WebClient.URL.
		assertEquals("/mobile/legal", legal.getStringExtra(WebClient.URL));

		register.findViewById(R.id.contact_us).performClick();
		Intent chooser = Host.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Contact us starts a chooser that wraps the email intent, and the support address is its
		// first recipient.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(register.getString(R.string.support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
