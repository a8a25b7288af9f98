package com.velviren.model.data.layout;

import java.util.Vector;

public class DTOLGrid {

	private Vector<DGLn> Lines;

	public Vector<DGLn> getLines() {
		return Lines;
	}
}
