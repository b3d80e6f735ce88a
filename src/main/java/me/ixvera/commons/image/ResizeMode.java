/*
 * Picks which requested side resize keeps; FIT_EXACT keeps both unchanged.
 */
package me.ixvera.commons.image;

public enum ResizeMode {
	AUTOMATIC,
	FIT_TO_WIDTH,
	FIT_TO_HEIGHT,
	FIT_EXACT
	
}
