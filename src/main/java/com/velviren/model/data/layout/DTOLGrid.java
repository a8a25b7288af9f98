/*
 * Holds the grid's lines, each pairing a position with a banner id.
 */
package com.velviren.model.data.layout;

import java.util.Vector;

public class DTOLGrid {

	private Vector<DTOLGridLine> Lines;

	public Vector<DTOLGridLine> getLines() {
		return Lines;
	}
}
