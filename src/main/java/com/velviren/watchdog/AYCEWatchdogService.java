/*
 * Measures how long a launched game has been played. resetUsage stores the game's package name and
 * a start time in the AYCE_USAGE_TRACKER prefs, and each run of onHandleIntent logs the time since
 * the stored check to Model. While the package still has a running process, the check time moves
 * to now and Model re-arms the watchdog timer. Once the process is gone, the tracker is cleared
 * and Model sends the usage. These prefs are the only state shared between runs, so resetUsage
 * must come before the first check.
 */
package com.velviren.watchdog;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velviren.model.Model;

import java.util.List;

/*
 * Logs the play time of the launched game (saved by resetUsage) since the last check: while the
 * game runs it re-arms the alarm, once it has stopped it sends the usage
 */
public class AYCEWatchdogService extends IntentService {

	private static final String PACKAGE_NAME = "packageName";
	private static final String LAST_CHECK = "lastCheck";

	public AYCEWatchdogService() {
		super("AYCEWatchdogService");
	}

	/**
	 * commit writes synchronously, so the new package and time are in the prefs before any later
	 * check reads them.
	 */
	public static void resetUsage(Context context, String packageName, long startTime) {
		context.getSharedPreferences(Model.AYCE_USAGE_TRACKER, Context.MODE_PRIVATE).edit()
				.putString(PACKAGE_NAME, packageName)
				.putLong(LAST_CHECK, startTime)
				.commit();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences tracker = getSharedPreferences(Model.AYCE_USAGE_TRACKER, Context.MODE_PRIVATE);
		String packageName = tracker.getString(PACKAGE_NAME, "");
		// An empty name means no game is tracked, either before resetUsage or after a clear, so
		// nothing is logged.
		if (packageName.equals(""))
			return;
		Model model = Model.getInstance();
		long now = System.currentTimeMillis();
		// A missing check time defaults to now and logs zero. For example, a last check at 10000
		// ms and now at 70000 ms logs 60000 ms.
		model.logUsage(packageName, now - tracker.getLong(LAST_CHECK, now));
		if (isRunning(packageName)) {
			// Moving the check time forward keeps the next run from counting the same interval
			// twice.
			tracker.edit().putLong(LAST_CHECK, now).commit();
			model.setWatchdogTimer();
		} else {
			// Clearing drops the package name, so any later run returns at the empty-name check
			// above.
			tracker.edit().clear().commit();
			model.sendUsage();
		}
	}

	private boolean isRunning(String packageName) {
		// A game counts as running only if some process name equals its package name exactly; a
		// null process list counts as not running.
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(
				ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo process : processes)
				if (packageName.equals(process.processName))
					return true;
		return false;
	}
}
