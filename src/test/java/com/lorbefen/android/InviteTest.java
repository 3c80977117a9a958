/*
 * Opens Invite, waits until the list holds the expected number of contacts, picks rows and presses
 * invite. The tests check the POST to invite, which maps each picked E.164 number to its name, and
 * the SMS intent to the picked numbers. They also check that inviting with nothing picked, or
 * picking a twenty-first contact, is refused with an alert.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InviteTest extends Hosted {

	private Invite invite;
	private ListView list;

	private void open(int contacts) throws Exception {
		invite = Robolectric.buildActivity(Invite.class).setup().get();
		list = invite.findViewById(R.id.invite_list);
		Host.until(() -> list.getAdapter().getCount() == contacts);
	}

	private String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void pickedContactsGetTheServersMessageBySms() throws Exception {
		Host.signUp("+12125550167", "US");
		// One name holds a non-ASCII letter, checked to reach the server unchanged.
		Host.contacts("Bob", "+442079460958", "Carol", "+33142685300", "Łucja", "+48221234567");
		open(3);
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(2);
		invite.findViewById(R.id.invite).performClick();
		Host.settle();

		assertEquals("POST", Host.server().lastMethod("invite"));
		Map<String, String> sent = Host.server().last("invite");
		assertEquals("Bob", sent.get("numbers[+442079460958]"));
		assertEquals("Carol", sent.get("numbers[+33142685300]"));
		assertEquals("Łucja", sent.get("numbers[+48221234567]"));
		Intent sms = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS data string lists each picked number followed by a semicolon, and the body
		// carries the sender's own number.
		assertTrue(sms.getDataString().contains("+442079460958;") && sms.getDataString().contains("+33142685300;"));
		assertTrue(sms.getStringExtra("sms_body").contains("+12125550167"));
	}

	@Test
	public void nonePickedOrATwentyFirstIsRefused() throws Exception {
		Host.signUp("+12125550168", "US");
		// 42 entries make 21 name/number pairs: names run from Friend A to Friend U and numbers
		// end in 00 to 20.
		String[] contacts = new String[42];
		for (int i = 0; i < 21; i++) {
			contacts[2 * i] = "Friend " + (char) ('A' + i);
			contacts[2 * i + 1] = String.format("+4420794610%02d", i);
		}
		Host.contacts(contacts);
		open(21);
		invite.findViewById(R.id.invite).performClick();
		assertEquals(invite.getString(R.string.select_invites), alert());

		for (int i = 0; i < 21; i++) {
			shadowOf(list).performItemClick(i);
		}
		// Picking the twenty-first contact shows the limit alert with 20 as its argument, and that
		// row, index 20, stays unchecked.
		assertEquals(invite.getString(R.string.invite_max_number_reached, 20), alert());
		@SuppressWarnings("unchecked")
		Map<String, Object> last = (Map<String, Object>) list.getAdapter().getItem(20);
		assertEquals(false, last.get("checked"));
	}
}
