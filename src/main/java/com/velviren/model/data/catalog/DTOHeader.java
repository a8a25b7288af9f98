/*
 * Carries one Version string, read through getVersion; no method of this class sets it.
 */
package com.velviren.model.data.catalog;

public class DTOHeader {

	private String Version;

	public String getVersion() {
		return Version;
	}
}
