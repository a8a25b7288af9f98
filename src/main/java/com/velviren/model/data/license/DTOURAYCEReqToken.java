/*
 * A token request whose constructor stores each argument in the field of matching name, with no
 * getters.
 */
package com.velviren.model.data.license;

public class DTOURAYCEReqToken {

	private String ServiceId;
	private String I1;
	private String I2;
	private String R;
	private String GID;

	public DTOURAYCEReqToken(String serviceId, String i1, String i2, String r, String gid) {
		ServiceId = serviceId;
		I1 = i1;
		I2 = i2;
		R = r;
		GID = gid;
	}
}
