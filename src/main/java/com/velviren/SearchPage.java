/*
 * Lists catalog games whose long name contains the search_key text, matched without regard to
 * case. When nothing matches, a message is shown instead.
 */
package com.velviren;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velviren.model.Model;
import com.velviren.model.data.catalog.DTOGame;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.Locale;
import java.util.Vector;

/*
 * The catalog's games whose name holds the search_key query
 */
public class SearchPage extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String query = getIntent().getStringExtra("search_key");
		LinearLayout list = MainHomePage.openGamesPage(this, getString(R.string.search_page_title) + " " + query);
		if (list == null)
			return;
		// Both sides are lowercased with Locale.ROOT, so matching doesn't change with the device
		// language. An empty query matches every game, since every string contains "".
		String lowerQuery = query.toLowerCase(Locale.ROOT);
		Vector<String> hits = new Vector<String>();
		for (DTOGame game : Model.getInstance().getCatalog().getGames())
			if (game.getLongName().toLowerCase(Locale.ROOT).contains(lowerQuery))
				hits.add(game.getGameId());
		if (hits.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText(R.string.empty_search_result_msg);
			list.addView(empty);
		}
		// With no hits the vector is empty and adds no buttons.
		MainHomePage.addGameButtons(this, list, hits);
	}
}
