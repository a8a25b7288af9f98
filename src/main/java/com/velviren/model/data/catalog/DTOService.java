/*
 * The service settings from the catalog: server bases, store links, the player entry and the
 * product list. ImageServer is the prefix that DTOCatalog.getFullImageUrl puts in front of every
 * image path.
 */
package com.velviren.model.data.catalog;

import java.util.Vector;

public class DTOService {

	private String ApkServer;
	private String ImageServer;
	private String StoreUrl;
	private String StoreUrl2;
	private DTOPlayer Player;
	private Vector<DTOProduct> Products;

	public String getApkServer() {
		return ApkServer;
	}

	public String getImageServer() {
		return ImageServer;
	}

	public String getStoreUrl() {
		return StoreUrl;
	}

	public String getStoreUrl2() {
		return StoreUrl2;
	}

	public DTOPlayer getPlayer() {
		return Player;
	}

	public Vector<DTOProduct> getProducts() {
		return Products;
	}
}
