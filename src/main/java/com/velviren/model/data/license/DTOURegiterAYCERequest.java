/*
 * A registration request set once by its constructor, with no getters; the token argument is
 * stored as T.
 */
package com.velviren.model.data.license;

public class DTOURegiterAYCERequest {

	private String ApiVersion;
	private String ServiceId;
	private String T;

	public DTOURegiterAYCERequest(String apiVersion, String serviceId, String token) {
		ApiVersion = apiVersion;
		ServiceId = serviceId;
		T = token;
	}
}
