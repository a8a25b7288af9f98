/*
 * Handles push service intents on the IntentService worker thread. register asks GCMRegistrar for
 * a registration, and the answer comes back here as a registration intent whose id goes to Model.
 * Message intents are passed whole to Model. The registration status kept in Model decides whether
 * register asks again.
 */
package com.velviren;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velviren.model.Model;
import com.google.android.gcm.GCMRegistrar;

/*
 * Push: hands a registration id to Model.RegisterNotify and a message to Model.onNotifyMessage
 */
public class GCMIntentService extends IntentService {

	public enum NotifyRegStatus {
		UNREGISTERED, REGISTERING, REGISTERED
	}

	public GCMIntentService() {
		super("GCMIntentService");
	}

	/*
	 * Asks the push service for a registration, unless already registered and not forced
	 */
	public static void register(Context context, boolean force) {
		// With force false and a status of REGISTERED nothing happens; a status of REGISTERING
		// does not stop a new request.
		if (force || Model.getInstance().getNotifyRegStatus() != NotifyRegStatus.REGISTERED)
			GCMRegistrar.register(context);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Model model = Model.getInstance();
		// Intents with neither action are ignored.
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			model.RegisterNotify(intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
			// a failed registration is tried again on the next load
			if (model.getNotifyRegStatus() != NotifyRegStatus.REGISTERED)
				model.setNotifyRegStatus(NotifyRegStatus.UNREGISTERED);
		} else if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
			model.onNotifyMessage(intent);
		}
	}
}
