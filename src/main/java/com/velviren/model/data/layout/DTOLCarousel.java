/*
 * Holds the carousel's catalog game ids, in the order the layout lists them.
 */
package com.velviren.model.data.layout;

import java.util.Vector;

public class DTOLCarousel {

	private Vector<String> CatGames;

	public Vector<String> getCatGames() {
		return CatGames;
	}
}
