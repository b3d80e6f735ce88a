/*
 * A holder of picture fields filled by PicContentResolverHelper; only some of them have getters.
 */
package me.ixvera.chatbase.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A picture row of the MediaStore (PicContentResolverHelper). As an album (extra "aibum" of
 * PhotoActivity) it is the album's cover, dir names the album and getBitList() holds its pictures.
 */
public class LocalPhoto implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	private int bitmapId;
	private int orientation;
	private String name;
	private String dir;
	/**
	 * Kept as text; NewLocalPhotoDirs prints it inside the album label.
	 */
	private String dirImageNum;
	private String modify_date;
	private boolean selected;
	/**
	 * Never null, since it is created with the object; it is an ArrayList of Serializable items,
	 * so it travels with the album.
	 */
	private ArrayList<PhotoItem> bitList = new ArrayList<PhotoItem>();

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setBitmapId(int bitmapId) {
		this.bitmapId = bitmapId;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getDirImageNum() {
		return dirImageNum;
	}

	public void setDirImageNum(String dirImageNum) {
		this.dirImageNum = dirImageNum;
	}

	public void setModify_date(String modify_date) {
		this.modify_date = modify_date;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** The album's pictures, one PhotoItem each. */
	public List<PhotoItem> getBitList() {
		// Returns the live list, not a copy; NewLocalPhotoDirs clears and refills it in place.
		return bitList;
	}
}
