/*
 * A catalog product entry of four strings, with getters only and no logic.
 */
package com.velviren.model.data.catalog;

public class DTOProduct {

	private String Id;
	private String Title;
	private String FId;
	private String K;

	public String getId() {
		return Id;
	}

	public String getTitle() {
		return Title;
	}

	public String getFId() {
		return FId;
	}

	public String getK() {
		return K;
	}
}
