// Stand-in for the analytics tracker's activity base: reports each start to EasyTracker.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackActivityStart(getClass().getSimpleName());
	}
}
