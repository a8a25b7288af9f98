/*
 * Receives the watchdog alarm and starts AYCEWatchdogService, whose IntentService runs the usage
 * check off the main thread.
 */
package com.velviren.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * The watchdog alarm: starts the service that checks the launched game
 */
public class AYCEWatchdogStarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, AYCEWatchdogService.class));
	}
}
