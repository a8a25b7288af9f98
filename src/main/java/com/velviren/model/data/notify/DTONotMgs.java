/*
 * A push message with public fields; getMgsType maps t to an enum constant by exact,
 * case-sensitive name.
 */
package com.velviren.model.data.notify;

/*
 * A push message: m text, i1 game id (GP) or i2 title, s service id, t type, u url (EU)
 */
public class DTONotMgs {

	public enum MgsType {
		GP, EU, UNKNOWN
	}

	public String m;
	public String i1;
	public String i2;
	public String s;
	public String t;
	public String u;

	public MgsType getMgsType() {
		for (MgsType type : MgsType.values())
			if (type.name().equals(t))
				return type;
		// Example: t "EU" gives EU, while "gp" or null gives UNKNOWN.
		return MgsType.UNKNOWN;
	}
}
