/*
 * A banner found by Id through DTOLPlayerLayout.getBannerById; it shows catalog game CatGameId
 * with its image.
 */
package com.velviren.model.data.layout;

public class DTOLGameBanner {

	private String Id;
	private String CatGameId;
	private String Image;

	public String getId() {
		return Id;
	}

	public String getCatGameId() {
		return CatGameId;
	}

	public String getImage() {
		return Image;
	}
}
