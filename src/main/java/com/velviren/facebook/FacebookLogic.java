/*
 * Shares a catalog game on Facebook. doLoginAndPost reuses a valid session, or authorizes first,
 * and then calls post. post builds the message, shows the posting dialog and runs the network
 * posts on a background thread, then reports the result on the UI thread. The once-per-install
 * service post is tracked in Model's facebookServicePosted flag, which is also saved to
 * preferences.
 */
package com.velviren.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.velviren.R;
import com.velviren.model.Model;
import com.velviren.model.data.catalog.DTOGame;
import com.facebook.Facebook;

/*
 * Like: logs in, then posts the game (and once per install the service) while dialog 1000 shows
 */
public class FacebookLogic {

	/**
	 * The request code given to authorize; activity results carrying it reach the Facebook object
	 * through authorizeCallback.
	 */
	public static final int AUTHORIZE_REQUEST_CODE = 5000;
	public static final int POSTING_DIALOG = 1000;

	private final Context appContext;
	private final Facebook facebook = new Facebook();

	public FacebookLogic(Context context) {
		appContext = context;
	}

	/**
	 * Posts at once when the session is valid. Otherwise the post happens only from the authorize
	 * listener on success, and a failed login shows a toast instead.
	 */
	public void doLoginAndPost(final Activity activity, final String gameId) {
		if (facebook.isSessionValid()) {
			post(activity, gameId);
		} else {
			facebook.authorize(activity, AUTHORIZE_REQUEST_CODE, new Facebook.Listener() {
				@Override
				public void onComplete(boolean isOk) {
					if (isOk)
						post(activity, gameId);
					else
						Toast.makeText(activity, R.string.fb_login_failed, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	private void post(final Activity activity, String gameId) {
		final Model model = Model.getInstance();
		// gameId must be in the loaded catalog, because the game's names are read on the next line
		// without a null check.
		DTOGame game = model.getCatalog().getGameById(gameId);
		final String gameMessage = appContext.getString(R.string.fb_service_game_1) + " "
				+ game.getLongName() + ". " + appContext.getString(R.string.fb_service_game_2) + " "
				+ game.getStoreName() + appContext.getString(R.string.fb_service_game_3);
		// The dialog is shown before the thread starts and is always dismissed on the UI thread,
		// whatever the outcome.
		activity.showDialog(POSTING_DIALOG);
		new Thread() {
			public void run() {
				boolean isOk = true;
				// The service post is tried until one succeeds; after that the flag, which is also
				// persisted, skips it on later likes.
				if (!model.facebookServicePosted) {
					isOk = facebook.post(appContext.getString(R.string.fb_service_string_1) + " "
							+ appContext.getString(R.string.fb_service_string_2) + " "
							+ appContext.getString(R.string.fb_service_string_3));
					if (isOk) {
						model.facebookServicePosted = true;
						model.saveToPreferences("facebookServicePosted", true);
					}
				}
				// Short-circuits: if the service post failed, the game post is not attempted and
				// isPosted is false.
				final boolean isPosted = isOk && facebook.post(gameMessage);
				// Dismissing the dialog and showing the toast both touch the activity, so they are
				// run on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.dismissDialog(POSTING_DIALOG);
						Toast.makeText(activity, isPosted ? R.string.like_done : R.string.like_failed,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}
