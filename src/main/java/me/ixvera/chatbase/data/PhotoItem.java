/*
 * Serializable so it can travel inside a LocalPhoto's bit list; the select flag starts false and
 * drives the grid's marker.
 */
package me.ixvera.chatbase.data;

import java.io.Serializable;

/**
 * One picture of an album grid (PhotoActivity): its file path and whether it is picked.
 */
public class PhotoItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String otherPath;
	private boolean select;

	public PhotoItem(String otherPath) {
		this.otherPath = otherPath;
	}

	/** The picture's file path. */
	public String getOtherPath() {
		return otherPath;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
