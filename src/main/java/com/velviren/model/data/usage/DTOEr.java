/*
 * A plain public-field record of one error count for a game.
 */
package com.velviren.model.data.usage;

/*
 * Error count: E error id, G game id, N times
 */
public class DTOEr {

	public int E;
	public String G;
	public int N;
}
