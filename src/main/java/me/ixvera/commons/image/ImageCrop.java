/*
 * Copies a rectangle of a bitmap into a new one; the rectangle must lie inside src, or
 * createBitmap throws.
 */
package me.ixvera.commons.image;

import android.graphics.Bitmap;

public class ImageCrop {

	/** The w×h part of src whose top left corner is at (x, y). */
	public static Bitmap cropBitmap(Bitmap src, int x, int y, int w, int h) {
		return Bitmap.createBitmap(src, x, y, w, h);
	}
}
