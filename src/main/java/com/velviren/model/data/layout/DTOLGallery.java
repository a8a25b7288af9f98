package com.velviren.model.data.layout;

import java.util.Vector;

public class DTOLGallery {

	private Vector<DGLRn> Items;

	public Vector<DGLRn> getItems() {
		return Items;
	}
}
