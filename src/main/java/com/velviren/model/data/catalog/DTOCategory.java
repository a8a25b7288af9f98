/*
 * One catalog category's id, name, main-free flag and game ids in catalog order. The transient
 * sortedGames stays null until DTOCatalog.sort sets it through the package-private setter.
 */
package com.velviren.model.data.catalog;

import java.util.Vector;

public class DTOCategory {

	private String Id;
	private String Name;
	private boolean MainFree;
	private Vector<String> Games;
	private transient Vector<String> sortedGames;

	public String getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public boolean IsMainFree() {
		return MainFree;
	}

	public Vector<String> getGames() {
		return Games;
	}

	public Vector<String> getSortedGames() {
		return sortedGames;
	}

	void setSortedGames(Vector<String> sortedGames) {
		this.sortedGames = sortedGames;
	}
}
