/*
 * Opens IncomingCall with a caller number and SIP user as extras. The tests check the caller's
 * name lookup and the repeating vibration. They also check three ways the screen finishes: the
 * decline button, a DISMISS_CALL local broadcast, and sixty seconds without an answer.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IncomingCallTest extends Hosted {

	private IncomingCall open() {
		return Robolectric.buildActivity(IncomingCall.class, new Intent()
				.putExtra(IncomingCall.INCOMING_NUMBER, "+447400123456")
				.putExtra(IncomingCall.INCOMING_SIP_USER, "u447400123456")).setup().get();
	}

	@Test
	public void showsTheCallersNameAndRingsUntilDeclined() throws Exception {
		Host.signUp("+12125550177", "US");
		Host.contacts("Alice", "+447400123456");
		IncomingCall incoming = open();
		// A contact stored for the number puts its name on screen; without one, the number itself
		// is shown.
		assertEquals("Alice", ((TextView) incoming.findViewById(R.id.incoming_name)).getText().toString());
		Vibrator vibrator = (Vibrator) incoming.getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern {0, 1000, 2000} with repeat index 0 makes the vibration start again from the
		// beginning of the pattern until stopped.
		assertArrayEquals(new long[] {0, 1000, 2000}, shadowOf(vibrator).getPattern());
		assertEquals(0, shadowOf(vibrator).getRepeat());

		incoming.findViewById(R.id.decline).performClick();
		assertTrue(incoming.isFinishing());
	}

	@Test
	public void dismissBroadcastOrSixtySecondsCloseIt() throws Exception {
		Host.signUp("+12125550178", "US");
		IncomingCall dismissed = open();
		assertEquals("+447400123456", ((TextView) dismissed.findViewById(R.id.incoming_name)).getText().toString());
		LocalBroadcastManager.getInstance(dismissed).sendBroadcast(new Intent(IncomingCall.DISMISS_CALL));
		Host.pass(10);
		assertTrue(dismissed.isFinishing());

		IncomingCall unanswered = open();
		// Not finished at 59000 ms, finished after a further 1000 ms, which pins the timeout at
		// exactly sixty seconds.
		Host.pass(59000);
		assertFalse(unanswered.isFinishing());
		Host.pass(1000);
		assertTrue(unanswered.isFinishing());
	}
}
