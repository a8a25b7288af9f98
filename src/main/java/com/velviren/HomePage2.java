/*
 * Builds a games page from the first layout of the player layout. The carousel's games come first,
 * then one game per grid line, taken from the banner that line points at. Both lists go through
 * MainHomePage.addGameButtons, which skips ids missing from the catalog.
 */
package com.velviren;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.velviren.model.Model;
import com.velviren.model.data.layout.DTOLGridLine;
import com.velviren.model.data.layout.DTOLGameBanner;
import com.velviren.model.data.layout.DTOLLayout;
import com.velviren.model.data.layout.DTOLPlayerLayout;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.Vector;

/*
 * The player layout's first layout: the carousel's games, then the games of the grid's lines
 */
public class HomePage2 extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = MainHomePage.openGamesPage(this, getString(R.string.app_name));
		if (list == null)
			return;
		DTOLPlayerLayout playerLayout = Model.getInstance().getPlayerLayout();
		DTOLLayout layout = playerLayout.getLayouts().get(0);
		MainHomePage.addGameButtons(this, list, layout.getCarousel().getCatGames());
		Vector<String> gridGames = new Vector<String>();
		for (DTOLGridLine line : layout.getGrid().getLines()) {
			// The loop stops at the first line whose index reaches MAX_LINES_IN_GRID, so lines
			// listed after it are never read, even if their index is lower.
			if (line.getIndex() >= Model.MAX_LINES_IN_GRID)
				break;
			DTOLGameBanner banner = playerLayout.getBannerById(line.getCId());
			// A line whose CId matches no banner adds no game.
			if (banner != null)
				gridGames.add(banner.getCatGameId());
		}
		MainHomePage.addGameButtons(this, list, gridGames);
	}
}
