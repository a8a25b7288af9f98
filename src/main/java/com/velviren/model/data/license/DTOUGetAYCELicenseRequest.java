/*
 * A licence request set once by its constructor, with no getters; the token argument is stored as
 * T.
 */
package com.velviren.model.data.license;

public class DTOUGetAYCELicenseRequest {

	private String ApiVersion;
	private String ServiceId;
	private String GID;
	private String T;

	public DTOUGetAYCELicenseRequest(String apiVersion, String serviceId, String gid, String token) {
		ApiVersion = apiVersion;
		ServiceId = serviceId;
		GID = gid;
		T = token;
	}
}
