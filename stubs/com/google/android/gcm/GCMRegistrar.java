// Stand-in for the push service: issues a registration id on this device and delivers messages to
// the app's GCMIntentService, as the push service would. Nothing leaves the machine.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	/**
	 * Unlike the library's register, this takes no sender ids: a random id is made once, kept in
	 * preferences and sent again on every call.
	 */
	public static void register(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("push_stand_in", 0);
		String registrationId = prefs.getString(EXTRA_REGISTRATION_ID, "");
		if (registrationId.equals("")) {
			registrationId = UUID.randomUUID().toString();
			prefs.edit().putString(EXTRA_REGISTRATION_ID, registrationId).commit();
		}
		context.startService(toService(context, ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
	}

	/*
	 * A push message arriving: its data become the extras of the service's intent
	 */
	public static void deliverMessage(Context context, Bundle data) {
		context.startService(toService(context, ACTION_MESSAGE).putExtras(data));
	}

	private static Intent toService(Context context, String action) {
		return new Intent(action).setClassName(context, context.getPackageName() + ".GCMIntentService");
	}
}
