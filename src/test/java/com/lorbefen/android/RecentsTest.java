/*
 * Checks the Recents list as it moves from cached history to the server's history, then to that
 * history with the device's last call in front. It also checks that tapping a row dials through
 * direct-dial-set. Before Recents opens, the server gets three calls: a web callback and a
 * requested call from this account, and a dismissed call from a second account to this one. These
 * become the three server rows.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class RecentsTest extends Hosted {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void cachedThenServerHistoryWithTheLastCallPrependedAndATapCalls() throws Exception {
		String pin = Host.signUp("+12125550153", "US");
		String otherPin = Host.account("+12125550154", "US").getString("rpin");
		Host.get("web-call", "rpin", pin, "to", "+442079460958");
		Host.get("request-call", "rpin", pin, "to", "+33142685300");
		Host.get("dismiss-call", "rpin", otherPin, "from", "+12125550153");
		Context app = RuntimeEnvironment.getApplication();
		CMF cmf = CMF.getInstance(app);
		// The cache holds one row, whose sixth field, 0.1, is shown as the cost "$0.10".
		cmf.setRecentCalls(new JSONObject().put("0", new JSONArray("['2020-01-01 10:00:00','','+442079460958','','3','0.1',1]")).put("result", "ok"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 3 is posted so the test can see Recents cancel it once it is resumed.
		notifications.notify(3, new Notification());

		ActivityController<Recents> controller = Robolectric.buildActivity(Recents.class).create();
		ListView list = controller.get().findViewById(R.id.recents_list);
		// After create() alone, only the cached row is listed.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("$0.10", text(list.getAdapter().getView(0, null, list), R.id.cost));
		controller.start().resume().visible();
		assertNull(shadowOf(notifications).getNotification(3));
		Host.settle();
		// Once resumed and settled, the server's three calls replace the cached one.
		assertEquals(3, list.getAdapter().getCount());

		// a call placed within the last 5 minutes that the server doesn't list yet comes first
		cmf.setLastCall("+61212345678");
		controller.pause().resume();
		Host.settle();
		assertEquals(4, list.getAdapter().getCount());
		// The last call leads with blank cost and duration. Then come the server rows: the
		// dismissed call as MISSED, the requested call as FREE and the web callback at $0.02.
		String[][] rows = {
			{"+61 2 1234 5678", "", ""},
			{"+1 212-555-0154", "MISSED", ""},
			{"+33 1 42 68 53 00", "FREE", "1 min"},
			{"+44 20 7946 0958", "$0.02", "1 min"}};
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], text(row, R.id.number));
			assertEquals(rows[i][1], text(row, R.id.cost));
			assertEquals(rows[i][2], text(row, R.id.duration));
		}

		// Row 3 is the web callback; tapping it sends its number as the direct-dial-set
		// destination.
		shadowOf(list).performItemClick(3);
		Host.settle();
		assertEquals("+442079460958", Host.server().last("direct-dial-set").get("destination"));
	}
}
