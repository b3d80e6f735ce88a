/*
 * Puts network images into ImageViews through the shared Universal Image Loader, and gives bitmaps
 * rounded corners. display and displayBigImage tag the target view with a per-request string. When
 * the bitmap arrives they look that tag up under parent, so a row view reused for another item
 * does not get a stale image. displayHead only turns a username into a URI and hands it to
 * display.
 */
package me.ixvera.chatbase.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.R;

public class ImageUtil {

	protected static final String tag = ImageUtil.class.getSimpleName();

	public static void displayHead(String username, final ImageView iv, final View parent) {

		String uri = Consts.getUserHead(username);

		display(uri, iv, parent);

	}

	public static void displayBigImage(String uri, final ImageView iv, final View parent) {

		// The millisecond suffix makes each request's tag unique, so two requests for the same URI
		// on one view still differ and only the latest one matches.
		final String tag = "bimg://" + uri + System.currentTimeMillis();
		iv.setTag(tag);

		ImageLoader.getInstance().loadImage(uri, Consts.BigDefaultOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				iv.setImageResource(R.drawable.bg);
				super.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				/*
				 * 历史聊天记录条目数比较多。view重用会出现，原本给这个view空间调用setImage,最终却set到另一个view上去
				 */
				if (parent != null) {
					// findViewWithTag finds a view only while it still holds this request's tag;
					// once a newer request re-tags the view, the lookup fails.
					View v = parent.findViewWithTag(tag);
					if (v != null) {
						((ImageView) v).setImageBitmap(loadedImage);
						return;
					}
				}
				// With no parent, or no view found by the tag, the bitmap goes to iv only if iv still
				// carries this request's tag.
				if (tag.equals(iv.getTag()))
					iv.setImageBitmap(loadedImage);

			}

		});
	}

	public static void display(String uri, final ImageView iv, final View parent) {
		// A cached file skips the loader and is shown at once; otherwise the loader fetches the
		// image asynchronously and the listener below delivers it.
		File file = DiscCacheUtil.findInCache(uri, ImageLoader.getInstance().getDiscCache());
		// A disk-cache hit is decoded on the calling thread and clears the tag, so an earlier
		// request still loading for this view no longer finds it.
		if (file != null && file.exists()) {
			iv.setTag(null);
			iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			final String tag = "img://" + uri + System.currentTimeMillis();
			iv.setTag(tag);
			ImageLoader.getInstance().loadImage(uri, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					/*
					 * 历史聊天记录条目数比较多。view重用会出现，原本给这个view空间调用setImage,最终却set到另一个view上去
					 */
					if (parent != null) {
						// With a parent, a bitmap whose tag is no longer found is dropped; without
						// a parent it goes to iv whatever tag iv now has.
						View v = parent.findViewWithTag(tag);
						if (v != null) {
							((ImageView) v).setImageBitmap(loadedImage);
						}

					} else {
						iv.setImageBitmap(loadedImage);
					}

				}

			});
		}

	}

	/**
	 * Decodes with RGB_565, two bytes per pixel against four for ARGB_8888, so a 1000 by 1000
	 * image takes about 2 MB instead of 4 MB; a missing file raises FileNotFoundException.
	 */
	public static Bitmap readBitMap(String file) throws IOException {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		FileInputStream fi = new FileInputStream(new File(file));
		Bitmap bmp = BitmapFactory.decodeStream(fi, null, opt);
		fi.close();
		return bmp;
	}

	/**
	 * Builds a same-size ARGB_8888 bitmap. The canvas is cleared to transparent and an opaque
	 * rounded rectangle with radii rx and ry is drawn as a mask. The source is then drawn with
	 * SRC_IN, so it survives only where the mask is and the corners stay transparent. A null
	 * source returns null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bmpSrc, float rx, float ry) {
		if (bmpSrc == null) {
			return null;
		}

		int bmpSrcWidth = bmpSrc.getWidth();
		int bmpSrcHeight = bmpSrc.getHeight();
		Bitmap bmpDest = null;
		// 产生一个同样大小的画布
		bmpDest = Bitmap.createBitmap(bmpSrcWidth, bmpSrcHeight, Bitmap.Config.ARGB_8888);
		if (bmpDest != null) {
			Canvas canvas = new Canvas(bmpDest);
			// 首先绘制圆角矩形
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bmpSrcWidth, bmpSrcHeight);
			final RectF rectF = new RectF(rect);
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			int color = 0xff424242;
			paint.setColor(color); // 用于产生遮罩效果。
			canvas.drawRoundRect(rectF, rx, ry, paint);
			// 设置相交模式
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bmpSrc, rect, rect, paint);
		}
		return bmpDest;
	}

}
