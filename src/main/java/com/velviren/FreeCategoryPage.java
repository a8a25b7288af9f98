/*
 * Lists the games of one category of the player layout. The layout category named by KEY_CAT_ID
 * gives the page title and a catalog category id. That catalog category's sorted games become
 * buttons through MainHomePage.addGameButtons.
 */
package com.velviren;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.velviren.model.Model;
import com.velviren.model.data.catalog.DTOCategory;
import com.velviren.model.data.layout.DTOLCategory;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

/*
 * The games of the layout category KEY_CAT_ID (the main free games)
 */
public class FreeCategoryPage extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Model model = Model.getInstance();
		// Null when the content isn't loaded or the id matches no layout category; openGamesPage
		// then either sends the user to the start or shows an empty page titled "".
		DTOLCategory layoutCategory = model.isAppReady()
				? model.getPlayerLayout().getCategoryLayoutById(getIntent().getStringExtra("KEY_CAT_ID"))
				: null;
		LinearLayout list = MainHomePage.openGamesPage(this,
				layoutCategory == null ? "" : layoutCategory.getText());
		if (list == null || layoutCategory == null)
			return;
		DTOCategory category = model.getCatalog().getCategoryById(layoutCategory.getCatCategoryId());
		// A layout category that points at a category missing from the catalog leaves the page
		// empty.
		if (category != null)
			MainHomePage.addGameButtons(this, list, category.getSortedGames());
	}
}
