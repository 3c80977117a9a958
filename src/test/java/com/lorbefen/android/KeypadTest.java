/*
 * Drives the Keypad activity through Robolectric clicks and long clicks, then checks its display
 * text, its dialogs and the intents it starts. Each test first creates an account with
 * Host.signUp. open() then builds the activity and stores it in the keypad field, which press(),
 * hold() and display() all read, so open() must run before any of them.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class KeypadTest extends Hosted {

	private Keypad keypad;

	/**
	 * setup() takes the activity through create, start and resume, so its buttons can be clicked
	 * at once. The controller is returned for tests that pause and resume the activity later.
	 */
	private ActivityController<Keypad> open() {
		ActivityController<Keypad> controller = Robolectric.buildActivity(Keypad.class).setup();
		keypad = controller.get();
		return controller;
	}

	private void press(int id) {
		keypad.findViewById(id).performClick();
	}

	private void hold(int id) {
		keypad.findViewById(id).performLongClick();
	}

	private String display() {
		return ((TextView) keypad.findViewById(R.id.phone_number)).getText().toString();
	}

	@Test
	public void numberRules() throws Exception {
		Host.signUp("+12125550148", "US");
		open();
		Host.dial(keypad, "4");
		// Dialing 4 shows "+4": the display keeps a leading plus before the digits.
		assertEquals("+4", display());
		hold(R.id.keypad_0); // "+" only as the first character
		assertEquals("+4", display());
		press(R.id.keypad_delete);
		assertEquals("+", display());
		hold(R.id.keypad_delete);
		assertEquals("", display());

		// The international prefixes 00 and 011 each collapse to the plus sign, so neither digit
		// string stays on the display.
		Host.dial(keypad, "00");
		assertEquals("+", display());
		hold(R.id.keypad_delete);
		Host.dial(keypad, "011");
		assertEquals("+", display());
		hold(R.id.keypad_delete);

		hold(R.id.keypad_0);
		Host.dial(keypad, "12345678901234567890");
		// Twenty digits go in after the plus, but only the first seventeen are kept: the plus,
		// then 1234567890, then 1234567.
		assertEquals("+12345678901234567", display());
		Host.settle();
	}

	@Test
	public void callOnEmptyRecallsTheLastNumberAndABadNumberIsRefused() throws Exception {
		Host.signUp("+12125550149", "US");
		// keypad() opens the activity before the last number is stored. The recall on the next
		// press therefore reads the stored value when call is pressed, not when the activity was
		// created.
		CMF.getInstance(keypad()).setLastKeypadCall("+442079460958");
		press(R.id.call);
		assertEquals("+442079460958", display());
		// Recalling only fills the display; no call intent is started.
		assertEquals(null, Host.nextStarted());

		hold(R.id.keypad_delete);
		// A lone plus counts as no valid number, so pressing call shows the enter_valid_number
		// dialog.
		hold(R.id.keypad_0);
		press(R.id.call);
		assertEquals(keypad.getString(R.string.enter_valid_number),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.settle();
	}

	private Keypad keypad() {
		open();
		return keypad;
	}

	@Test
	public void addContactButtonAndPromptAfterCallingAnUnknownNumber() throws Exception {
		Host.signUp("+442079460102", "GB");
		ActivityController<Keypad> controller = open();
		Host.dial(keypad, "33142685300");
		press(R.id.keypad_add_contact);
		// The GB account's dialed digits reach the contacts insert intent with the plus in front.
		Intent insert = Host.nextStarted();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("+33142685300", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		press(R.id.call);
		Host.settle();
		// The add-contact prompt appears only once the activity is paused and resumed after the
		// call.
		controller.pause().resume();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(keypad.getString(R.string.add_contact_message), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("+33142685300", Host.nextStarted().getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}
}
