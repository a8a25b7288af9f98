/*
 * A plain carrier of a push registration's six strings in public fields, with no logic.
 */
package com.velviren.model.data.notify;

/*
 * A push registration: d1 device hash, s1 service id, i1 nonce, s2 signature, r1 registration id,
 * v app version
 */
public class DTONotReg {

	public String d1;
	public String s1;
	public String i1;
	public String s2;
	public String r1;
	public String v;
}
