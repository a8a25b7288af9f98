/*
 * Holds the terms and conditions text along with its product string.
 */
package com.velviren.model.data.catalog;

public class DTOTnC {

	private String Product;
	private String Terms;

	public String getProduct() {
		return Product;
	}

	public String getTerms() {
		return Terms;
	}
}
