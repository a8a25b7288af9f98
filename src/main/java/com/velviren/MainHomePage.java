/*
 * Home page listing, for each of the first catalog categories, its label followed by its first
 * sorted games. Its two static helpers are shared by the other game pages. openGamesPage sends the
 * user to SplashActivity when the content isn't loaded; otherwise it sets the common grid layout
 * and returns its list. addGameButtons fills that list with one button per catalog game, and each
 * button opens its game's page through Model.
 */
package com.velviren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velviren.model.Model;
import com.velviren.model.data.catalog.DTOCategory;
import com.velviren.model.data.catalog.DTOGame;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.Vector;

/*
 * The home page: the catalog's categories, each with its label and first games
 */
public class MainHomePage extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = openGamesPage(this, getString(R.string.app_name));
		if (list == null)
			return;
		Model model = Model.getInstance();
		Vector<DTOCategory> categories = model.getCatalog().getCategories();
		// At most NUM_CATEGORIES_IN_HOMESCREEN categories, or fewer when the catalog holds fewer.
		for (int i = 0; i < categories.size() && i < Model.NUM_CATEGORIES_IN_HOMESCREEN; i++) {
			DTOCategory category = categories.get(i);
			TextView label = new TextView(this);
			label.setText(model.getCategoryLabel(category));
			list.addView(label);
			addGameButtons(this, list, model.getFirstSortedGamesForCategory(category.getId(), 0, 0));
		}
	}

	/*
	 * Sets the games page up with its title; null, after going to the start, when the content
	 * isn't ready
	 */
	static LinearLayout openGamesPage(Activity activity, String title) {
		// Callers must stop when null comes back, because the activity is then already finishing
		// and has no content view.
		if (!Model.getInstance().isAppReady()) {
			activity.startActivity(new Intent(activity, SplashActivity.class));
			activity.finish();
			return null;
		}
		activity.setContentView(R.layout.base_grid_page_layout);
		((TextView) activity.findViewById(R.id.category_text_view)).setText(title);
		return (LinearLayout) activity.findViewById(R.id.main_grid_layout);
	}

	/*
	 * A button per game, with its image and name; a tap opens the game's page
	 */
	static void addGameButtons(final Activity activity, LinearLayout list, Vector<String> gameIds) {
		// A null id list adds nothing, and ids unknown to the catalog are skipped without a
		// button.
		if (gameIds == null)
			return;
		Model model = Model.getInstance();
		for (final String gameId : gameIds) {
			DTOGame game = model.getCatalog().getGameById(gameId);
			if (game == null)
				continue;
			Button button = new Button(activity);
			button.setText(game.getLongName());
			// The image sits left of the text; its bitmap comes from the image loader for the
			// game's image URL.
			button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(activity.getResources(),
					model.getImageLoader().getIconBitmap(activity, model.getCatalog().getGameImageUrl(game))),
					null, null, null);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// gameId is captured per button, so each tap opens its own game.
					Model.getInstance().showItemPage(activity, gameId, false);
				}
			});
			list.addView(button);
		}
	}
}
