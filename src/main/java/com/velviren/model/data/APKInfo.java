/*
 * Holds one game entry's package name, game id, state and download progress. equals treats two
 * entries as the same game when a non-empty package name matches or a non-empty game id matches.
 * As a result, an entry built from only one of the two can find its match through List.contains or
 * indexOf.
 */
package com.velviren.model.data;

import android.text.TextUtils;

/*
 * A game of the user's: its package, game id, state (see Model.setAPKstate) and download progress
 */
public class APKInfo {

	private String packageName;
	private String gameId;
	private int state;
	private int progressDownload;
	private int rating;

	public APKInfo(String packageName, String gameId, int state, int progressDownload) {
		this.packageName = packageName;
		this.gameId = gameId;
		this.state = state;
		this.progressDownload = progressDownload;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getProgressDownload() {
		return progressDownload;
	}

	public void setProgressDownload(int progressDownload) {
		this.progressDownload = progressDownload;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/*
	 * The same game when the package names match or the game ids match (an empty one matches
	 * nothing)
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof APKInfo))
			return false;
		APKInfo other = (APKInfo) o;
		// Example: ("com.a", "g1") equals ("com.a", "g2") by package name, but ("com.a", "") does
		// not equal ("", "g1").
		return same(packageName, other.packageName) || same(gameId, other.gameId);
	}

	private static boolean same(String a, String b) {
		// The emptiness check on a also rules out null, so null or empty fields never match, not
		// even each other.
		return !TextUtils.isEmpty(a) && a.equals(b);
	}

	@Override
	public int hashCode() {
		// equal objects may share only one of the two fields, so neither can feed the hash
		return 0;
	}
}
