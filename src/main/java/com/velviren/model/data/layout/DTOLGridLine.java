/*
 * Index and CId are kept as given; nothing here checks or orders them.
 */
package com.velviren.model.data.layout;

/*
 * One grid line: its position and the game banner it shows
 */
public class DTOLGridLine {

	private int Index;
	private String CId;

	public int getIndex() {
		return Index;
	}

	public String getCId() {
		return CId;
	}
}
