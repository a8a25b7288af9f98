/*
 * Holds the gallery's items, in the order the layout gives them.
 */
package com.velviren.model.data.layout;

import java.util.Vector;

public class DTOLGallery {

	private Vector<DTOLGalleryItem> Items;

	public Vector<DTOLGalleryItem> getItems() {
		return Items;
	}
}
