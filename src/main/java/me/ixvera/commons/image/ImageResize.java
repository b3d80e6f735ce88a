/*
 * Produces thumbnail paths and resized bitmaps. getSmallImage either rewrites a URL whose name
 * carries its own WxH size into a sized-thumbnail URL, or falls back to resize(String). That
 * method maps the image to a local file, shrinks an over-tall download in place, and writes or
 * reuses a cropped JPEG thumbnail next to it. The public resize overloads decode a sampled bitmap
 * through ImageDecoder and pass it to resize(Bitmap,...), which keeps one requested side and
 * derives the other from the source aspect ratio. Thumbnail bounds come from
 * BaseApplication.thumbnailMaxVal and thumbnailMinVal.
 */
package me.ixvera.commons.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.utils.LangUtil;

public class ImageResize {
	public static String getSmallImage(String url){
		// Group 1 is the WxH token after a digit and underscore, so "77_640x480_a.jpg" yields
		// "640x480"; with no match or no dot the URL goes to resize(String) instead.
		String wxh=LangUtil.reg(url, ".*\\d+_(\\d+[x]\\d+)_.*",1);
		String s=null;
		int lastd=url.lastIndexOf(".");
		if(wxh!=null&&lastd>0){
			String[]wxhs=wxh.split("[x]");
			int width=Integer.parseInt(wxhs[0]);
			int height=Integer.parseInt(wxhs[1]);
			int tow=0,toh=0;
			// The long side becomes thumbnailMaxVal and the short side is scaled; if that falls
			// under thumbnailMinVal, the short side is raised to it and the long side is rescaled.
			// With max 200 and min 100, a 400x1000 image gives 80x200, then 100x250. Squares take
			// the landscape branch.
			if(height>width){//纵向的图片
				int dw=BaseApplication.thumbnailMaxVal;
				int dh=dw*width/height;
				toh=dw;
				tow=dh;
				if(tow<BaseApplication.thumbnailMinVal){
					tow=BaseApplication.thumbnailMinVal;
					toh=tow*height/width;
				}
			}else{
				int dw=BaseApplication.thumbnailMaxVal;
				int dh=dw*height/width;
				tow=dw;
				toh=dh;
				if(toh<BaseApplication.thumbnailMinVal){
					toh=BaseApplication.thumbnailMinVal;
					tow=toh*width/height;
				}
			}
			// Inserts the size before the extension, so "a/77_400x1000_b.jpg" becomes
			// "a/77_400x1000_b_100x250.jpg".
			s=url.substring(0, lastd)+"_"+tow+"x"+toh+url.substring(lastd);
		}else{
			s=resize(url);
		}
		return s;
	}
	
	
	/**
	 * Returns the thumbnail path, or the input unchanged if any step throws, because url is only
	 * reassigned after the thumbnail is found or written.
	 */
	private static String resize(String url){
		try{
		File imgBig=null;
		if(url.startsWith("http://")){
			imgBig=BaseApplication.urlToFile(url);
		
			BitmapFactory.Options options=new BitmapFactory.Options();
			// A bounds-only decode reads the dimensions without allocating pixels.
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(imgBig.getAbsolutePath(), options);
			int bh=options.outHeight;
			// Over-tall downloads are scaled to getMaxDisplaySize in height and overwrite the
			// cached file as JPEG, so the thumbnail and later decodes start from the smaller copy.
			if(bh>BaseApplication.getMaxDisplaySize()) {
				Bitmap bitmap1=ImageResize.resize(imgBig, BaseApplication.getMaxDisplaySize(),BaseApplication.getMaxDisplaySize(), ResizeMode.FIT_TO_HEIGHT);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				try(OutputStream os=new FileOutputStream(imgBig)){
					os.write(baos.toByteArray());
				}
				baos.close();
			}
		}else{
			imgBig=new File(url);
		}
		// The regex replaces a trailing extension, or appends when there is none: "/x/p.png"
		// becomes "/x/p_small.jpg". An existing file is reused as a cache.
		File simg=new File(imgBig.getAbsolutePath().replaceFirst("(\\.[^./]*)?$", "_small.jpg"));//缩略图
		if(simg.exists()){
			url=simg.getAbsolutePath();
		}else{
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(imgBig.getAbsolutePath(), options);
			int height=options.outHeight;
			int width=options.outWidth;
			int tow=0,toh=0;
			// The crop box is nonzero only when the minimum clamp fires, so the over-long side is
			// trimmed back to thumbnailMaxVal around its centre. With max 200 and min 100, a
			// 400x1000 image scales to 100x250 and is cut to 100x200 starting at y=25.
			int cutx=0,cuty=0,cutw=0,cuth=0;
			if(height>width){//纵向的图片
				int dw=BaseApplication.thumbnailMaxVal;
				int dh=dw*width/height;
				toh=dw;
				tow=dh;
				if(tow<BaseApplication.thumbnailMinVal){
					tow=BaseApplication.thumbnailMinVal;
					toh=tow*height/width;
					cutw=BaseApplication.thumbnailMinVal;
					cuth=BaseApplication.thumbnailMaxVal;
					cutx=0;
					cuty=Math.max(0, (toh-BaseApplication.thumbnailMaxVal)/2);
				}
			}else{
				int dw=BaseApplication.thumbnailMaxVal;
				int dh=dw*height/width;
				tow=dw;
				toh=dh;
				if(toh<BaseApplication.thumbnailMinVal){
					toh=BaseApplication.thumbnailMinVal;
					tow=toh*width/height;
					cutw=BaseApplication.thumbnailMaxVal;
					cuth=BaseApplication.thumbnailMinVal;
					cutx=Math.max(0, (tow-BaseApplication.thumbnailMaxVal)/2);
					cuty=0;
				}
			}
			// A null mode resolves to AUTOMATIC, so the scaled size keeps the source aspect ratio,
			// and the derived side may differ from tow or toh through ceil rounding.
			Bitmap bitmap1=ImageResize.resize(imgBig, tow,toh, null);
			if(cutx>0||cuty>0||cutw>0||cuth>0){
				System.out.println("small image:"+url+"\n"+simg.getAbsolutePath()+";"+tow+";"+toh+"ImageCrop ...."+bitmap1.getWidth()+"-;-"+bitmap1.getHeight()+";;"+cutx+";"+cuty+";"+cutw+";"+cuth);
				try{
					// A failed crop is logged, and the uncropped bitmap is saved instead.
					bitmap1=Bitmap.createBitmap(bitmap1, cutx, cuty, cutw, cuth);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				System.out.println("small image:"+url+"\n"+simg.getAbsolutePath()+";"+tow+";"+toh);
			}
			try(OutputStream os=new FileOutputStream(simg)){
				bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.flush();
			}
			// The bitmap is recycled only after its JPEG is written, so the returned path names a
			// complete file.
			bitmap1.recycle();
			System.gc();
			url=simg.getAbsolutePath();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Each decode overload returns null when decoding yields null; otherwise the sampled bitmap
	 * goes through resize(Bitmap,...).
	 */
	public static Bitmap resize(Resources resources, int resId, int width, int height, ResizeMode mode) {
		Bitmap sampledSrcBitmap = ImageDecoder.decodeResource(resources, resId, width, height);
		return (sampledSrcBitmap == null) ? null : resize(sampledSrcBitmap, width, height, mode);
	}
	public static Bitmap resize(byte[] original, int width, int height, ResizeMode mode) {
		Bitmap sampledSrcBitmap = ImageDecoder.decodeByteArray(original, width, height);
		return (sampledSrcBitmap == null) ? null : resize(sampledSrcBitmap, width, height, mode);
	}
	public static Bitmap resize(File original, int width, int height, ResizeMode mode) {
		Bitmap sampledSrcBitmap = ImageDecoder.decodeFile(original, width, height);
		return (sampledSrcBitmap == null) ? null : resize(sampledSrcBitmap, width, height, mode);
	}
	/**
	 * FIT_TO_WIDTH keeps the width and derives the height, FIT_TO_HEIGHT does the reverse, and
	 * FIT_EXACT uses both as given. Example: 800x600 with FIT_TO_WIDTH at 400 gives height
	 * ceil(600/(800/400.0))=300.
	 */
	public static Bitmap resize(Bitmap sampledSrcBitmap, int width, int height, ResizeMode mode) {
		int sourceWidth = sampledSrcBitmap.getWidth();
		int sourceHeight = sampledSrcBitmap.getHeight();
		
		if (mode == null || mode == ResizeMode.AUTOMATIC) {
			mode = calculateResizeMode(sourceWidth, sourceHeight);
		}
		
		if (mode == ResizeMode.FIT_TO_WIDTH) {
			height = calculateHeight(sourceWidth, sourceHeight, width);
		} else if (mode == ResizeMode.FIT_TO_HEIGHT) {
			width = calculateWidth(sourceWidth, sourceHeight, height);
		}
		
		return Bitmap.createScaledBitmap(sampledSrcBitmap, width, height, true);
	}
	
	/**
	 * Landscape and square sources fit to width, portrait sources fit to height.
	 */
	private static ResizeMode calculateResizeMode(int width, int height) {
		return (ImageOrientation.getOrientation(width, height) == ImageOrientation.LANDSCAPE)
				? ResizeMode.FIT_TO_WIDTH
				: ResizeMode.FIT_TO_HEIGHT;
	}
	
	private static int calculateWidth(int originalWidth, int originalHeight, int height) {
		return (int) Math.ceil(originalWidth / ((double) originalHeight / height));
	}
	
	private static int calculateHeight(int originalWidth, int originalHeight, int width) {
		return (int) Math.ceil(originalHeight / ((double) originalWidth / width));
	}
}
