/*
 * Getters only. CatCategoryId is compared with catalog DTOCategory ids by
 * DTOLPlayerLayout.getFirstLCategoryForGameCategory, and PromoCatGames holds catalog game ids.
 */
package com.velviren.model.data.layout;

import java.util.Vector;

/*
 * A category as the layout shows it: its label, the catalog category whose games it lists, and
 * its promoted games
 */
public class DTOLCategory {

	private String Id;
	private String Text;
	private String CatCategoryId;
	private Vector<String> PromoCatGames;

	public String getId() {
		return Id;
	}

	public String getText() {
		return Text;
	}

	public String getCatCategoryId() {
		return CatCategoryId;
	}

	public Vector<String> getPromoCatGames() {
		return PromoCatGames;
	}
}
