/*
 * Each test signs up a US account, opens Keypad and uses call() to read the number in the
 * resulting ACTION_CALL intent. Direct dial maps each destination to an access number held in
 * slots. It asks the server through direct-dial-set once per new destination, then advances a
 * cursor. Offline with auto pin, the dial string is built without any request.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Placing a phone call with direct dial on (a US account) or by auto pin. */
public class CallTest extends Hosted {

	private Keypad keypad;
	private CMF cmf;

	private void signUp(String phone) throws Exception {
		Host.signUp(phone, "US");
		keypad = Robolectric.buildActivity(Keypad.class).setup().get();
		cmf = CMF.getInstance(keypad);
	}

	/** Dials from the keypad and returns the number the phone was asked to dial. */
	private String call(String digits) throws Exception {
		Intent call = Host.call(keypad, digits);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	@Test
	public void newDestinationGetsASlotThenDialsItsAccessNumber() throws Exception {
		signUp("+12125550150");
		// The first destination takes slot 0 and moves the cursor to 1. Calling it again reuses
		// the cached mapping, and assertSame shows no new direct-dial-set request was made.
		assertEquals("+12125550100", call("442079460958"));
		Map<String, String> asked = Host.server().last("direct-dial-set");
		assertEquals("0", asked.get("slot"));
		assertEquals("+442079460958", asked.get("destination"));
		assertEquals("+12125550100", cmf.getDirectDial("+442079460958"));
		assertEquals(1, cmf.getDirectDialCursor());

		assertEquals("+12125550100", call("442079460958"));
		assertSame(asked, Host.server().last("direct-dial-set"));
	}

	@Test
	public void cursorWrapsAfterTheLastSlot() throws Exception {
		signUp("+12125550151");
		// With two access numbers, the third destination wraps to slot 0, replacing the first
		// destination's mapping, which then reads null.
		cmf.setupDirectDial(new String[] {"+12125550100", "+12125550101"});
		assertEquals("+12125550100", call("442079460958"));
		assertEquals("+12125550101", call("33142685300"));
		assertEquals("+12125550100", call("61212345678"));
		assertNull(cmf.getDirectDial("+442079460958"));
		assertEquals("+12125550100", cmf.getDirectDial("+61212345678"));
	}

	@Test
	public void offlineWithAutoPinDialsTheAutoPinString() throws Exception {
		signUp("+12125550152");
		cmf.setAutoPin("+12125550100", "1234", false);
		Host.network(-1, 0);
		Map<String, String> before = Host.server().last("direct-dial-set");
		// The dial string is the access number, the pin and the 011-prefixed destination joined by
		// commas. The unchanged last request shows the server was not asked.
		assertEquals("+12125550100,1234,011442079460958", call("442079460958"));
		assertSame(before, Host.server().last("direct-dial-set"));
	}
}
