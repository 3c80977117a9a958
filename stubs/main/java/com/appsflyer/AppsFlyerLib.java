/*
 * Stand-in for the AppsFlyer tracking library, which no registry serves. It keeps the currency it
 * is given and sends nothing; the key is not kept.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

	private static String currencyCode = "USD";

	public static void setAppsFlyerKey(String key) {
	}

	public static void setCurrencyCode(String code) {
		currencyCode = code;
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
	}
}
