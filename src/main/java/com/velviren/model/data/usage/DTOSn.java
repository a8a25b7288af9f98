/*
 * A plain public-field record of one game's play time in seconds.
 */
package com.velviren.model.data.usage;

/*
 * Play time of one game: G game id, S seconds
 */
public class DTOSn {

	public String G;
	public int S;
}
