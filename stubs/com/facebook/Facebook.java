// Stand-in for the Facebook sign-in and post service: signs in at once and keeps each post in
// memory; nothing leaves the machine.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Facebook {

	public interface Listener {
		void onComplete(boolean isOk);
	}

	public static final List<String> posts = new CopyOnWriteArrayList<String>();

	private boolean sessionValid = false;

	public boolean isSessionValid() {
		return sessionValid;
	}

	public void authorize(Activity activity, int requestCode, Listener listener) {
		sessionValid = true;
		listener.onComplete(true);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// sign-in has already completed in authorize: no result is pending
	}

	public boolean post(String message) {
		if (sessionValid)
			posts.add(message);
		return sessionValid;
	}
}
