/*
 * Returns a random UUID per serviceId, made on the first call and stored in private preferences,
 * so later calls for the same serviceId get the same id.
 */
package com.velviren.application;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/*
 * An id made once per install and service, kept in private prefs
 */
public class InstallID {

	private static final String INSTALL_ID_PREFS = "AYCE_INSTALL_ID";

	/**
	 * synchronized so that two first calls can't make and store different ids.
	 */
	public static synchronized String id(Context context, String serviceId) {
		SharedPreferences prefs = context.getSharedPreferences(INSTALL_ID_PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(serviceId, "");
		// An empty stored string counts as no id.
		if (id.equals("")) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(serviceId, id).commit();
		}
		return id;
	}
}
