/*
 * A registration response read through getters: an int Code and three strings kept exactly as
 * received.
 */
package com.velviren.model.data.license;

public class DTOURegiterAYCEResponse {

	private int Code;
	private String R;
	private String EL;
	private String MI;

	public int getCode() {
		return Code;
	}

	public String getR() {
		return R;
	}

	public String getEL() {
		return EL;
	}

	public String getMI() {
		return MI;
	}
}
