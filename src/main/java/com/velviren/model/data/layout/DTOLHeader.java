/*
 * Holds the layout header's two store link strings, with getters only.
 */
package com.velviren.model.data.layout;

public class DTOLHeader {

	private String StoreUrl;
	private String StoreUrl2;

	public String getStoreUrl() {
		return StoreUrl;
	}

	public String getStoreUrl2() {
		return StoreUrl2;
	}
}
