/*
 * Checks LorbefenTab's tab switching. The menu key on the Keypad tab jumps to Account at index 3.
 * The Contacts tab reads the device contacts each time it is built, lists them by name and calls
 * the one tapped.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class TabsTest extends Hosted {

	@Test
	public void menuKeyOnATabOpensAccount() throws Exception {
		Host.signUp("+12125550146", "US");
		LorbefenTab tabs = Robolectric.buildActivity(LorbefenTab.class).setup().get();
		Keypad keypad = (Keypad) Host.currentTab(tabs);

		// onCreateOptionsMenu returns false, so no menu shows; instead the tab host moves to tab
		// 3.
		assertFalse(keypad.onCreateOptionsMenu(new RoboMenu(keypad)));
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		assertTrue(Host.currentTab(tabs) instanceof Account);
		Host.settle();
	}

	@Test
	public void contactsTabReadsTheDevicesContactsAfreshAndATapPlacesTheCall() throws Exception {
		Host.signUp("+442079460101", "GB");
		Host.contacts("Zed", "+33142685300", "Alice", "020 7946 0958");
		// The start_tab extra picks the Contacts tab.
		LorbefenTab tabs = Robolectric.buildActivity(LorbefenTab.class, new Intent().putExtra("start_tab", "contacts")).setup().get();
		Host.settle();
		// the user's choice: no VoIP, so outside the +1 countries a call goes by web callback
		CMF.getInstance(tabs).setVoip(false);

		Contacts contacts = (Contacts) Host.currentTab(tabs);
		ListView list = contacts.findViewById(R.id.contacts_list);
		// The list fills asynchronously, so the test waits until both contacts are present.
		Host.until(() -> list.getAdapter().getCount() == 2);
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.contact_name);
		// Alice comes first though she was given second, so the list is ordered by name.
		assertEquals("Alice", name.getText().toString());

		shadowOf(list).performItemClick(0);
		Host.settle();
		// The GB number 020 7946 0958 is sent as +442079460958: the leading 0 is dropped and the
		// country code 44 is added.
		assertEquals("+442079460958", Host.server().last("web-call").get("to"));

		// a contact added on the device since shows in the next Contacts tab
		Host.contacts("Zed", "+33142685300", "Alice", "020 7946 0958", "Bob", "+33142685301");
		tabs = Robolectric.buildActivity(LorbefenTab.class, new Intent().putExtra("start_tab", "contacts")).setup().get();
		ListView next = Host.currentTab(tabs).findViewById(R.id.contacts_list);
		Host.until(() -> next.getAdapter().getCount() == 3);
		Host.settle();
	}
}
