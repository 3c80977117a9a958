/*
 * Stand-in for the AppsFlyer tracking library, which no registry serves. It sends nothing and
 * keeps no key.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

	public static void setAppsFlyerKey(String key) {
	}

	public static void setCurrencyCode(String code) {
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
	}
}
