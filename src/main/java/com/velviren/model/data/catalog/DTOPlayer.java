/*
 * Holds the three player strings exactly as given, with no parsing or comparison of the versions
 * here.
 */
package com.velviren.model.data.catalog;

/*
 * The player (this app) as the catalog offers it: the newest version and the oldest one allowed
 */
public class DTOPlayer {

	private String PlayerUrl;
	private String Version;
	private String VersionMin;

	public String getPlayerUrl() {
		return PlayerUrl;
	}

	public String getVersion() {
		return Version;
	}

	public String getVersionMin() {
		return VersionMin;
	}
}
