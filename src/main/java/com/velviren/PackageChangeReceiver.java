/*
 * Maps a system package broadcast to a game through Model and sets that game's APK state: 4 for an
 * added package, 6 for any other action.
 */
package com.velviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velviren.model.Model;

/*
 * Marks a game installed (4) or removed (6) when the system adds or removes its package
 */
public class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// For package broadcasts, the scheme-specific part of the data URI is the package name.
		String packageName = intent.getData().getSchemeSpecificPart();
		Model model = Model.getInstance();
		String gameId = model.getGameIdFromPackageName(packageName);
		// Packages that Model doesn't map to a game are ignored.
		if (gameId != null)
			model.setAPKstate(packageName, gameId,
					Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? 4 : 6, 0);
	}
}
