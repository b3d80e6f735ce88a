/*
 * Each decode method reads the picture twice: first only its bounds, then its pixels, using the
 * sample size that sample picks from those bounds and the asked width and height.
 */
package me.ixvera.commons.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes pictures sampled down by a power of two, as far as both sides stay at least the asked
 * width and height, so that ImageResize scales the result down to the exact size. Null when the
 * data is no picture.
 */
public class ImageDecoder {

	public static Bitmap decodeResource(Resources res, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns no bitmap; it only fills outWidth and
		// outHeight.
		BitmapFactory.decodeResource(res, resId, options);
		sample(options, width, height);
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeByteArray(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		sample(options, width, height);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static Bitmap decodeFile(File file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		sample(options, width, height);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/** Sets inSampleSize from the bounds just read and turns bounds-only decoding off. */
	private static void sample(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		int w = options.outWidth, h = options.outHeight;
		// Example: 400×300 asked at 100×75 doubles to 4 (200≥100 and 150≥75, then 100≥100 and
		// 75≥75) and stops before 8 (50<100), giving 100×75. Asked at 150×100 it stops at 2,
		// giving 200×150. max(...,1) keeps a zero size from doubling without end.
		while (w / (sample * 2) >= Math.max(width, 1) && h / (sample * 2) >= Math.max(height, 1)) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		// Left on, the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
	}
}
