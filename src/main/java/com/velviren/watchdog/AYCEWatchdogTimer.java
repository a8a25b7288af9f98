/*
 * Asks Model to arm the watchdog timer on every broadcast it receives; that timer's alarm later
 * leads to the usage checks.
 */
package com.velviren.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velviren.model.Model;

/*
 * Arms the watchdog alarm when a game is launched
 */
public class AYCEWatchdogTimer extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Model.getInstance().setWatchdogTimer();
	}
}
