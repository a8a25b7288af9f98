/*
 * Holds a single device type string, read through getDType only.
 */
package com.velviren.model.data.catalog;

public class DTODevice {

	private String DType;

	public String getDType() {
		return DType;
	}
}
