/*
 * Feeds push messages to the app as broadcasts and checks what each one does. A registration id is
 * sent to the server and stored, an incoming call opens its screen, a dismiss closes an open
 * incoming-call screen, and any other message posts a notification that opens a tab. Each test
 * signs up first, then calls push(), which runs Host.pass(10) before any assert reads the results.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.lorbefen.android.util.CMF;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages, delivered to C2DMReceiver as the push service broadcasts them. */
public class PushTest extends Hosted {

	/**
	 * This is the action of every message push() delivers except the registration one.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static void push(Intent intent) {
		Context app = RuntimeEnvironment.getApplication();
		// Each broadcast is tagged with the app's package name as a category before it is sent.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		Host.pass(10);
	}

	@Test
	public void registrationIdIsStoredOnceTheServerHasIt() throws Exception {
		Host.signUp("+12125550179", "US");
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-179"));
		Host.settle();
		// The id goes to the server by POST as notification_id, and the app keeps the same value
		// locally.
		assertEquals("POST", Host.server().lastMethod("register-notification"));
		assertEquals("reg-179", Host.server().last("register-notification").get("notification_id"));
		assertEquals("reg-179", CMF.getInstance(RuntimeEnvironment.getApplication()).getC2DMRegistrationId());
	}

	@Test
	public void incomingCallOpensTheIncomingCallScreen() throws Exception {
		Host.signUp("+12125550180", "US");
		// The incoming and user extras become the IncomingCall screen's INCOMING_NUMBER and
		// INCOMING_SIP_USER extras.
		push(new Intent(RECEIVE).putExtra("incoming", "+447400123456").putExtra("user", "u447400123456"));
		Intent incoming = Host.nextStarted();
		assertEquals(IncomingCall.class.getName(), incoming.getComponent().getClassName());
		assertEquals("+447400123456", incoming.getStringExtra(IncomingCall.INCOMING_NUMBER));
		assertEquals("u447400123456", incoming.getStringExtra(IncomingCall.INCOMING_SIP_USER));
	}

	@Test
	public void dismissClosesTheIncomingCallScreen() throws Exception {
		Host.signUp("+12125550181", "US");
		IncomingCall incoming = Robolectric.buildActivity(IncomingCall.class,
				new Intent().putExtra(IncomingCall.INCOMING_NUMBER, "+447400123456")).setup().get();
		// A dismiss extra naming the number the open screen shows finishes that screen, even
		// though the message also carries notification fields.
		push(new Intent(RECEIVE).putExtra("dismiss", "+447400123456").putExtra("id", "3")
				.putExtra("title", "Missed call").putExtra("message", "+44 7400 123456").putExtra("tab", "recents"));
		assertTrue(incoming.isFinishing());
	}

	@Test
	public void otherMessagePostsANotificationThatOpensItsTab() throws Exception {
		Host.signUp("+12125550182", "US");
		push(new Intent(RECEIVE).putExtra("title", "Credit added").putExtra("message", "Your balance is $20.00")
				.putExtra("ticker", "Credit added").putExtra("id", "5").putExtra("tab", "account"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The id extra "5" becomes notification id 5, and the tab extra becomes start_tab on the
		// intent its content intent launches.
		Notification notification = shadowOf(notifications).getNotification(5);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LorbefenTab.class.getName(), opens.getComponent().getClassName());
		assertEquals("account", opens.getStringExtra("start_tab"));
	}
}
