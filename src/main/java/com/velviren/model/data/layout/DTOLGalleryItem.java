/*
 * Holds one gallery image path, read through a getter only.
 */
package com.velviren.model.data.layout;

/*
 * One gallery item
 */
public class DTOLGalleryItem {

	private String Image;

	public String getImage() {
		return Image;
	}
}
