/*
 * Lists the user's games from Model's my-apps list, with a run button and a remove button for
 * each. The page registers as a my-apps listener once its list exists and unregisters in
 * onDestroy. Every change notice rebuilds the whole list on the UI thread.
 */
package com.velviren;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velviren.model.Model;
import com.velviren.model.data.APKInfo;
import com.velviren.model.data.catalog.DTOGame;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.ArrayList;
import java.util.List;

/*
 * The user's games (downloading, downloaded or installed): a tap runs one, remove removes it
 */
public class MyGamesPage extends TrackedActivity implements Model.ListenerMyApps {

	private final Model model = Model.getInstance();
	private LinearLayout list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = MainHomePage.openGamesPage(this, getString(R.string.my_games));
		if (list == null)
			return;
		model.addMyAppsListener(this);
		showGames();
	}

	@Override
	protected void onDestroy() {
		model.removeMyAppsListener(this);
		super.onDestroy();
	}

	@Override
	public void handleMyAppsChanged(boolean isNormalStateChanged, boolean dirty) {
		// Notices may come from other threads, and views may only be changed on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showGames();
			}
		});
	}

	private void showGames() {
		list.removeAllViews();
		List<APKInfo> myApps;
		// Copies the list while holding its monitor, so the loop below works on a snapshot that
		// changes made under the same lock can't disturb.
		synchronized (model.getMyApps()) {
			myApps = new ArrayList<APKInfo>(model.getMyApps());
		}
		for (APKInfo apk : myApps) {
			final String gameId = apk.getGameId();
			DTOGame game = model.getCatalog().getGameById(gameId);
			// Games missing from the catalog get no buttons, and neither do entries in state 0 or
			// 6, the states the item page offers to download.
			if (game == null || apk.getState() == 0 || apk.getState() == 6)
				continue;
			Button run = new Button(this);
			run.setText(game.getLongName());
			run.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					model.runApk(MyGamesPage.this, gameId, false);
				}
			});
			list.addView(run);
			Button remove = new Button(this);
			remove.setText(R.string.remove_apk);
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both buttons capture gameId rather than the APKInfo, so they act on whatever
					// state Model holds at the time of the tap.
					model.removeApk(gameId, MyGamesPage.this);
				}
			});
			list.addView(remove);
		}
	}
}
