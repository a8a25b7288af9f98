/*
 * Getters only. Nothing here compares Issued, Expired or GD with the current date, so any validity
 * check is left to the caller.
 */
package com.velviren.model.data.license;

import java.util.Date;

/*
 * A verified licence: its holder (GID, device ids), validity and grace days before renewal
 */
public class DTOUAYCELicense {

	private String GID;
	private String I1;
	private String I2;
	private Date Issued;
	private Date Expired;
	private int GD;

	public String getGID() {
		return GID;
	}

	public String getI1() {
		return I1;
	}

	public String getI2() {
		return I2;
	}

	public Date getIssued() {
		return Issued;
	}

	public Date getExpired() {
		return Expired;
	}

	public int getGD() {
		return GD;
	}
}
