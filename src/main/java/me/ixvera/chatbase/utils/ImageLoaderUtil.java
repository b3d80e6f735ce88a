/*
 * Hands the picture screens one shared set of image-loader display options, the same object for
 * every caller.
 */
package me.ixvera.chatbase.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import me.ixvera.chatbase.Consts;

/**
 * Display options of the image loader shared by the picture screens.
 */
public class ImageLoaderUtil {

	/** The options for pictures shown large or in the picker grid: Consts.BigDefaultOptions. */
	public static DisplayImageOptions getBigImageOptions() {
		return Consts.BigDefaultOptions;
	}
}
