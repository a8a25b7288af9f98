/*
 * A licence response read through getters: ErrorCode is an int and the other three fields are
 * strings kept as received.
 */
package com.velviren.model.data.license;

public class DTOUGetAYCELicenseResponse {

	private int ErrorCode;
	private String R;
	private String EL;
	private String MI;

	public int getErrorCode() {
		return ErrorCode;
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
