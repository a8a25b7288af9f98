// Stand-in for the analytics tracker: logs each event and sends nothing.
package com.google.android.apps.analytics.easytracking;

import android.util.Log;

public final class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d("EasyTracker", category + " " + action + " " + label + " " + value);
	}

	public void trackActivityStart(String activityName) {
		trackEvent("Activity", "Start", activityName, 0);
	}
}
