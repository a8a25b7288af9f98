/*
 * Holds the widget's promoted catalog game ids, as the layout lists them.
 */
package com.velviren.model.data.layout;

import java.util.Vector;

public class DTOLWidget {

	private Vector<String> PromoCatGames;

	public Vector<String> getPromoCatGames() {
		return PromoCatGames;
	}
}
