/*
 * Classifies dimensions as portrait or landscape; squares count as landscape.
 */
package me.ixvera.commons.image;

public enum ImageOrientation {
	PORTRAIT,
	LANDSCAPE;
	
	public static ImageOrientation getOrientation(int width, int height) {
		return (width >= height) ? LANDSCAPE : PORTRAIT;
	}
}
