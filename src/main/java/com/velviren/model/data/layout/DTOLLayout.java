/*
 * One layout, pairing a carousel with a grid through plain getters.
 */
package com.velviren.model.data.layout;

public class DTOLLayout {

	private DTOLCarousel Carousel;
	private DTOLGrid Grid;

	public DTOLCarousel getCarousel() {
		return Carousel;
	}

	public DTOLGrid getGrid() {
		return Grid;
	}
}
