/*
 * startTabs() signs up, opens LorbefenTab, settles, and keeps the Keypad tab and its CMF in
 * fields. Each test then calls through Host.call and reads either the intent that was started or
 * the server's last web-call. The outcome depends on the account's country and its VoIP setting.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The account's settings that LorbefenTab fetches from the server, and the calls they allow. */
public class UpdateTest extends Hosted {

	private Keypad keypad;
	private CMF cmf;
	private String pin;

	/**
	 * The pin returned by sign-up is kept for the dial strings checked in the last test.
	 */
	private void startTabs(String phone, String countryIso) throws Exception {
		pin = Host.signUp(phone, countryIso);
		LorbefenTab tabs = Robolectric.buildActivity(LorbefenTab.class).setup().get();
		Host.settle();
		keypad = (Keypad) Host.currentTab(tabs);
		cmf = CMF.getInstance(keypad);
	}

	@Test
	public void voipFreeCallsAndInvitesFollowTheServersSettings() throws Exception {
		Host.account("+12125550175", "US");
		Host.contacts("Other user", "+12125550175", "Dan", "+33142685300");
		startTabs("+442079460109", "GB");
		// With VoIP on, a GB call to a French number opens CallOptions carrying the number.
		Intent options = Host.call(keypad, "33142685300");
		assertEquals(CallOptions.class.getName(), options.getComponent().getClassName());
		assertEquals("+33142685300", options.getStringExtra(CallOptions.CALL_TO));

		CallOptions freeCall = Robolectric.buildActivity(CallOptions.class,
				new Intent().putExtra(CallOptions.CALL_TO, "+12125550175")).setup().get();
		// A number that has its own account is offered the free_call option.
		assertEquals(View.VISIBLE, freeCall.findViewById(R.id.free_call).getVisibility());
		Host.settle();

		Invite invite = Robolectric.buildActivity(Invite.class).setup().get();
		ListView list = invite.findViewById(R.id.invite_list);
		Host.until(() -> invite.findViewById(R.id.invite_loading).getVisibility() == View.GONE);
		// Of the two contacts, one already holds an account, and the list shows one invite row.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void withVoipOffCallsOutsideThePlusOneCountriesGoByWebCallback() throws Exception {
		startTabs("+442079460110", "GB");
		cmf.setVoip(false);
		// Host.call returns null because no activity starts, and the call goes out as a web
		// callback.
		assertNull(Host.call(keypad, "33142685300"));
		assertEquals("+33142685300", Host.server().last("web-call").get("to"));
	}

	@Test
	public void withVoipOffPlusOneAccountsDialTheAutoPinString() throws Exception {
		startTabs("+14165550110", "CA");
		cmf.setVoip(false);
		// Fast mode dials the access number, a comma, then 0 and the digits with a closing #:
		// 33142685300 becomes 033142685300#.
		assertEquals("tel:+12125550100,033142685300#", Host.call(keypad, "33142685300").getDataString());
		cmf.setAutoPinFastMode(false);
		// Without fast mode, the pin goes between the comma and 033142685300, and the # is
		// dropped.
		assertEquals("+12125550100," + pin + "033142685300", Host.call(keypad, "33142685300").getData().getSchemeSpecificPart());
		cmf.setAutoPin("+12125550100", pin, false);
		// After setAutoPin(..., false), commas separate the pin from the number, and international
		// numbers take 011. A +1 number keeps only its ten digits: 12125550142 becomes 2125550142.
		assertEquals("+12125550100," + pin + ",01133142685300", Host.call(keypad, "33142685300").getData().getSchemeSpecificPart());
		assertEquals("+12125550100," + pin + ",2125550142", Host.call(keypad, "12125550142").getData().getSchemeSpecificPart());
	}
}
