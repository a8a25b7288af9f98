/*
 * A read-only record of one catalog game, with no logic of its own; other classes read it to look
 * games up, sort them and share them.
 */
package com.velviren.model.data.catalog;

import java.util.Vector;

public class DTOGame {

	private String GameId;
	private String LongName;
	private String Description;
	private String Image;
	private Vector<String> Screenshots;
	private int Rating;
	private int RatingNum;
	private int Downloads;
	private boolean Free;
	private String StoreName;
	private String PublisherName;
	private String FBUrl;
	private String YouTubeUrl;
	private String ReviewUrl;
	private String WebSiteUrl;

	public String getGameId() {
		return GameId;
	}

	/**
	 * FacebookLogic puts the long name and the store name into the text it posts for a game.
	 */
	public String getLongName() {
		return LongName;
	}

	public String getDescription() {
		return Description;
	}

	/**
	 * A path relative to the image server; DTOCatalog.getGameImageUrl adds the prefix, and gives
	 * null for a null or empty path.
	 */
	public String getImage() {
		return Image;
	}

	public Vector<String> getScreenshots() {
		return Screenshots;
	}

	/**
	 * Rating and Downloads are the keys DTOCatalog.sortGameList orders by, highest first.
	 */
	public int getRating() {
		return Rating;
	}

	public int getRatingNum() {
		return RatingNum;
	}

	public int getDownloads() {
		return Downloads;
	}

	public boolean IsFree() {
		return Free;
	}

	/*
	 * The game's store link: where a free game opens, and the link that is shared
	 */
	public String getStoreName() {
		return StoreName;
	}

	public String getPublisherName() {
		return PublisherName;
	}

	public String getFBUrl() {
		return FBUrl;
	}

	public String getYouTubeUrl() {
		return YouTubeUrl;
	}

	public String getReviewUrl() {
		return ReviewUrl;
	}

	public String getWebSiteUrl() {
		return WebSiteUrl;
	}
}
