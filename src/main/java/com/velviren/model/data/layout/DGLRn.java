package com.velviren.model.data.layout;

/*
 * One gallery item
 */
public class DGLRn {

	private String Image;

	public String getImage() {
		return Image;
	}
}
