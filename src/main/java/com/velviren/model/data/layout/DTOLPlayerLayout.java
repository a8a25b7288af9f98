/*
 * The parsed player layout: header, widget, gallery, layouts, layout categories and banners. Its
 * lookups scan in order and return the first match or null. getFirstLCategoryForGameCategory links
 * to the catalog by matching a catalog category id against each layout category's CatCategoryId.
 */
package com.velviren.model.data.layout;

import com.velviren.model.data.catalog.DTOCategory;

import java.util.Vector;

public class DTOLPlayerLayout {

	private DTOLHeader Header;
	private DTOLWidget Widget;
	private DTOLGallery Gallery;
	private Vector<DTOLLayout> Layouts;
	private Vector<DTOLCategory> Categories;
	private Vector<DTOLGameBanner> GameBanners;
	private String MFreeLayoutId;

	public DTOLHeader getHeader() {
		return Header;
	}

	public DTOLWidget getWidget() {
		return Widget;
	}

	public DTOLGallery getGallery() {
		return Gallery;
	}

	public Vector<DTOLLayout> getLayouts() {
		return Layouts;
	}

	public Vector<DTOLCategory> getCategories() {
		return Categories;
	}

	public Vector<DTOLGameBanner> getGameBanners() {
		return GameBanners;
	}

	/*
	 * Id of the layout category of the main free games, "" when there is none
	 */
	public String getMFreeLayoutId() {
		return MFreeLayoutId == null ? "" : MFreeLayoutId;
	}

	public DTOLGameBanner getBannerById(String bannerId) {
		// GameBanners must be non-null and each banner needs a non-null id, or the scan throws.
		for (DTOLGameBanner banner : GameBanners)
			if (banner.getId().equals(bannerId))
				return banner;
		return null;
	}

	public DTOLCategory getCategoryLayoutById(String layoutCategoryId) {
		for (DTOLCategory category : Categories)
			if (category.getId().equals(layoutCategoryId))
				return category;
		return null;
	}

	public DTOLCategory getFirstLCategoryForGameCategory(DTOCategory gameCategory) {
		// The comparison starts from the catalog side, so a layout category with a null
		// CatCategoryId is just skipped. gameCategory and its id must be non-null.
		for (DTOLCategory category : Categories)
			if (gameCategory.getId().equals(category.getCatCategoryId()))
				return category;
		return null;
	}
}
