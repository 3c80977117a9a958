/*
 * Robolectric tests of WebClient, the in-app browser. open() signs a US account up and opens the
 * screen on a path, keeping the activity and its WebView in fields. follow() hands a URL to the
 * WebView's client as a tapped link would. loaded() reads the last URL the view loaded, and
 * alert() reads the newest dialog's message. Purchases go through IabHelper's test controls:
 * setPaying, which Host.start() resets to false, and addOwned.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorbefen.android.billing.IabHelper;
import com.lorbefen.android.billing.Purchase;
import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebClientTest extends Hosted {

	private WebClient webClient;
	private WebView webView;

	/**
	 * Returns the remote PIN, which the page URLs must carry.
	 */
	private String open(String phone, String path) throws Exception {
		String pin = Host.signUp(phone, "US");
		webClient = Robolectric.buildActivity(WebClient.class, new Intent().putExtra(WebClient.URL, path)).setup().get();
		webView = webClient.findViewById(R.id.webview);
		return pin;
	}

	private boolean follow(String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		return client.shouldOverrideUrlLoading(webView, url);
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loadsThePageWithThePinAndOpensLinksInTheirApps() throws Exception {
		String pin = open("+12125550163", "/mobile/legal");
		// The path goes onto the app host's base, and the PIN is added as rpin.
		assertEquals("https://www.app-host.example/mobile/legal?rpin=" + pin, loaded());

		assertTrue(follow("tel:+12125550190"));
		Intent dial = Host.nextStarted();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+12125550190", dial.getDataString());

		assertTrue(follow("mailto:help@service.example?subject=Refill"));
		// mailto links open a chooser, so the email intent sits inside EXTRA_INTENT of the started
		// one.
		Intent email = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("help@service.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Refill", email.getStringExtra(Intent.EXTRA_SUBJECT));

		assertTrue(follow("invite://friends"));
		assertEquals(Invite.class.getName(), Host.nextStarted().getComponent().getClassName());

		webClient.findViewById(R.id.back).performClick();
		assertTrue(webClient.isFinishing());
	}

	@Test
	public void unpaidPurchaseShowsTheErrorAndLoadsNothing() throws Exception {
		open("+12125550164", "/mobile/add_credit");
		String page = loaded();
		assertTrue(follow("buy://credit_10"));
		assertTrue(alert(), alert().startsWith("Error purchasing: "));
		// A failed purchase must leave the current page in place.
		assertEquals(page, loaded());
	}

	@Test
	public void paidPurchaseLoadsTheInAppPageWithItsNonce() throws Exception {
		// Set before open() so the purchase made by follow() is paid.
		IabHelper.setPaying(true);
		String pin = open("+12125550165", "/mobile/add_credit");
		assertTrue(follow("buy://credit_10"));

		Uri page = Uri.parse(loaded());
		assertEquals("/mobile/google_inapp", page.getPath());
		assertEquals("credit_10", page.getQueryParameter("sku"));
		assertEquals(pin, page.getQueryParameter("payload"));
		assertEquals(pin, page.getQueryParameter("rpin"));
		String order = page.getQueryParameter("order");
		// The expected nonce is the MD5 of the fixed prefix plus the order id. %032x of the
		// unsigned BigInteger keeps leading zeros, so a digest starting with byte 0x0a still gives
		// 32 hex digits.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("NONCE_SECRET_PLACEHOLDER" + order).getBytes());
		assertEquals(String.format("%032x", new BigInteger(1, md5)), page.getQueryParameter("nonce"));
	}

	@Test
	public void purchaseMadeForAnotherAccountFailsTheAuthenticityCheck() throws Exception {
		// The purchase's payload is another PIN than this account's. The alert is read right after
		// open() with no click, so owned purchases are checked as the screen opens.
		IabHelper.addOwned(new Purchase("order-1", "credit_10", 0, "another-pin", "token-1"));
		open("+12125550166", "/mobile/add_credit");
		assertEquals("Error purchasing. Authenticity verification failed.", alert());
	}
}
