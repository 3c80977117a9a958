/*
 * Launches LorbefenDial in Robolectric under different stored states and checks which activity it
 * starts next. Without an account it starts Register, while verification is pending it starts
 * Verify, and with an account it starts LorbefenTab. Host.nextStarted() reads the intent each
 * launch starts.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends Hosted {

	@Test
	public void withoutAccountOpensRegisterWithCountries() {
		Robolectric.buildActivity(LorbefenDial.class).setup();
		Intent next = Host.nextStarted();
		assertEquals(Register.class.getName(), next.getComponent().getClassName());

		Register register = Robolectric.buildActivity(Register.class, next).setup().get();
		Spinner spinner = register.findViewById(R.id.spinner);
		// With no account, Register's country spinner has ten entries and selects United States.
		assertEquals(10, spinner.getCount());
		assertEquals("United States", spinner.getSelectedItem().toString());
	}

	@Test
	public void oldAppContactIsRemovedOnce() {
		Host.Contacts contacts = Host.contacts("Lorbefen Call", "+12125550160", "Alice", "+442079460958");
		Robolectric.buildActivity(LorbefenDial.class).setup();
		// Two launches over the same contacts delete only one raw contact, so the old app's
		// contact is removed only once.
		Robolectric.buildActivity(LorbefenDial.class).setup();
		assertEquals(1, contacts.deleted.size());
		// The delete targets the raw contact with id 1.
		assertEquals("content://com.android.contacts/raw_contacts/1", contacts.deleted.get(0).toString());
	}

	@Test
	public void pendingVerificationOpensVerify() {
		CMF.getInstance(RuntimeEnvironment.getApplication()).setVerification(true);
		Robolectric.buildActivity(LorbefenDial.class).setup();
		assertEquals(Verify.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void withAccountOpensTheTabNamedByTheUri() throws Exception {
		Host.signUp("+12125551234", "US");
		// The host part of the lorbefen URI, here recents, names the tab that LorbefenTab opens
		// on.
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("lorbefen://recents"));
		Robolectric.buildActivity(LorbefenDial.class, launch).setup();
		Intent next = Host.nextStarted();
		assertEquals(LorbefenTab.class.getName(), next.getComponent().getClassName());

		LorbefenTab tabs = Robolectric.buildActivity(LorbefenTab.class, next).setup().get();
		assertTrue(Host.currentTab(tabs) instanceof Recents);
		Host.settle();
	}
}
