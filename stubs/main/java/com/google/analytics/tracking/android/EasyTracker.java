/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves: one Tracker for the
 * app that notes the activities it is told of and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		set("&cd", activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
	}
}
