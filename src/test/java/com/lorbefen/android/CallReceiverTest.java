/*
 * Sends ACTION_NEW_OUTGOING_CALL as an ordered broadcast and returns the final result data, which
 * is null when the app's receiver cancels the call. International numbers must be cancelled and
 * redialled through a direct-dial access number. Local numbers, and any number before sign-up,
 * must pass through unchanged.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A number dialled in another app, as the phone broadcasts it before the call. */
public class CallReceiverTest extends Hosted {

	private String dialled;

	private String dial(String number) {
		// "unset" stays if the final receiver never runs, so that case is told apart from a null
		// cancellation.
		dialled = "unset";
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(
				new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						dialled = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		// Gives the broadcast time to reach every receiver before the result is read.
		Host.pass(10);
		return dialled;
	}

	@Test
	public void internationalNumberIsCancelledAndRouted() throws Exception {
		Host.signUp("+12125550183", "US");
		// The 011 prefix is turned into a + destination for direct-dial-set, and the phone is then
		// asked to call the access number.
		assertNull(dial("011442079460958"));
		Host.settle();
		assertEquals("+442079460958", Host.server().last("direct-dial-set").get("destination"));
		Intent call = Host.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+12125550100", call.getDataString());
	}

	@Test
	public void localNumberOrNoAccountLeavesTheCallAlone() throws Exception {
		// Called before any sign-up, so no account exists and the number comes back untouched.
		assertEquals("+442079460958", dial("+442079460958"));
		Host.signUp("+12125550184", "US");
		assertEquals("2125550142", dial("2125550142"));
		Host.settle();
		assertNull(Host.nextStarted());
	}
}
