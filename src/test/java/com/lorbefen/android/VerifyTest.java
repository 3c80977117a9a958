/*
 * Tests the Verify screen after a code has been requested. open() asks the server for a code
 * through Host.get, stores the phone and country in CMF and builds Verify; activate() types a
 * code, presses activate and settles. The tests check that the right code sets the account up,
 * that blank and wrong codes are refused, and that the resend and back links work.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VerifyTest extends Hosted {

	private Verify verify;
	private CMF cmf;

	/** Register has asked the server for a code for this phone. */
	private void open(String phone, String countryIso) throws Exception {
		Host.get("verify", "phone", phone);
		cmf = CMF.getInstance(RuntimeEnvironment.getApplication());
		cmf.setDevicePhoneNumber(phone);
		cmf.setCountryIso(countryIso);
		verify = Robolectric.buildActivity(Verify.class).setup().get();
	}

	private void activate(String code) throws Exception {
		((EditText) verify.findViewById(R.id.code)).setText(code);
		verify.findViewById(R.id.activate).performClick();
		Host.settle();
	}

	@Test
	public void rightCodeSetsTheAccountUp() throws Exception {
		open("+12125550144", "US");
		// The stored number is shown in national style with its country code.
		assertEquals("+1 212-555-0144", ((TextView) verify.findViewById(R.id.phone_number)).getText().toString());
		// open() never sets this flag, so opening Verify itself marks verification as pending.
		assertTrue(cmf.getVerification());

		// codeFor gives the code the server issued for this phone, so activation succeeds.
		activate(Host.server().codeFor("+12125550144"));
		assertTrue(cmf.getRemotePin().length() > 0);
		assertTrue(cmf.getDirectDialSetting());
		assertEquals("+12125550100", cmf.getNextAvailableDirectDial());
		assertEquals(LorbefenTab.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void emptyOrWrongCodeIsRefused() throws Exception {
		open("+442079460100", "GB");
		// A code of spaces counts as empty and is refused with a toast.
		activate(" ");
		assertEquals("Enter verification code", ShadowToast.getTextOfLatestToast());

		activate("99999");
		assertEquals("The verification code is not right", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A wrong code leaves no pin stored and starts nothing.
		assertNull(cmf.getRemotePin());
		assertNull(Host.nextStarted());
	}

	@Test
	public void resendHidesTheLinkAndBackReturnsToRegister() throws Exception {
		open("+12125550145", "US");
		verify.findViewById(R.id.resend).performClick();
		Host.settle();
		// After one resend, both the link and its text are hidden.
		assertEquals(View.GONE, verify.findViewById(R.id.resend).getVisibility());
		assertEquals(View.GONE, verify.findViewById(R.id.resend_text).getVisibility());

		verify.findViewById(R.id.back).performClick();
		// Back clears the pending flag and returns to Register.
		assertFalse(cmf.getVerification());
		assertEquals(Register.class.getName(), Host.nextStarted().getComponent().getClassName());
	}
}
