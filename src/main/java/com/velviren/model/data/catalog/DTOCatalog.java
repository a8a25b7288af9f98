/*
 * The catalog as a whole: header, service settings, terms, categories and games. Lookups are
 * linear scans that return the first match or null. The sort writes an ordered copy of each
 * category's game ids into that category's sortedGames, leaving Games in catalog order.
 */
package com.velviren.model.data.catalog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class DTOCatalog {

	public static final int SORT_LATEST = 0;
	public static final int SORT_DOWNLOADS = 1;
	public static final int SORT_RATING = 2;

	private DTOHeader Header;
	private DTOService Service;
	private DTOTnC TnC;
	private Vector<DTOCategory> Categories;
	private Vector<DTOGame> Games;

	public DTOHeader getHeader() {
		return Header;
	}

	public DTOService getService() {
		return Service;
	}

	public DTOTnC getTnC() {
		return TnC;
	}

	public Vector<DTOCategory> getCategories() {
		return Categories;
	}

	public Vector<DTOGame> getGames() {
		return Games;
	}

	/**
	 * Games must be non-null and every game needs a non-null id, or the scan throws.
	 */
	public DTOGame getGameById(String gameId) {
		for (DTOGame game : Games)
			if (game.getGameId().equals(gameId))
				return game;
		return null;
	}

	public DTOCategory getCategoryById(String categoryId) {
		for (DTOCategory category : Categories)
			if (category.getId().equals(categoryId))
				return category;
		return null;
	}

	/*
	 * First category that holds the game
	 */
	public DTOCategory getCategoryByGameId(String gameId) {
		// A category whose Games is null is skipped instead of failing the scan.
		for (DTOCategory category : Categories)
			if (category.getGames() != null && category.getGames().contains(gameId))
				return category;
		return null;
	}

	public DTOCategory getMainFreeCategory() {
		for (DTOCategory category : Categories)
			if (category.IsMainFree())
				return category;
		return null;
	}

	public String getFullImageUrl(String image) {
		// A null or empty image gives null rather than the bare server prefix. Otherwise the path
		// is appended as is, with no separator added.
		if (image == null || image.length() == 0)
			return null;
		return Service.getImageServer() + image;
	}

	public String getGameImageUrl(DTOGame game) {
		return getFullImageUrl(game.getImage());
	}

	/*
	 * Sort the games of every category: 0 latest (catalog order), 1 downloads, 2 rating
	 */
	public void sort(int sortMode) {
		// Replaces every category's sortedGames; a category with null Games gets null.
		for (DTOCategory category : Categories)
			category.setSortedGames(sortGameList(sortMode, category.getGames()));
	}

	public Vector<String> sortGameList(int sortMode, Vector<String> gameIds) {
		if (gameIds == null)
			return null;
		// Sorting a copy keeps Games in catalog order, which SORT_LATEST and any other mode value
		// return unchanged.
		Vector<String> sorted = new Vector<String>(gameIds);
		if (sortMode == SORT_DOWNLOADS || sortMode == SORT_RATING) {
			final boolean byDownloads = sortMode == SORT_DOWNLOADS;
			// Highest first; a game missing from the catalog counts as 0
			Collections.sort(sorted, Comparator.comparingInt((String gameId) -> {
				DTOGame game = getGameById(gameId);
				// Collections.sort is stable and reversed flips only the order, so ties keep
				// catalog order. Example: downloads a=5, b=9, c=5 sort as b, a, c.
				return game == null ? 0 : (byDownloads ? game.getDownloads() : game.getRating());
			}).reversed());
		}
		return sorted;
	}
}
