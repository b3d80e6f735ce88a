/*
 * Stream, file and buffer helpers used by HttpUtil and the image loading code. Text is decoded
 * with the platform default charset. getStreamFromNetwork joins the image loader's disc cache with
 * HttpUtil's resumable download: it picks a cache file, retries the download into it, and returns
 * a stream over the local copy.
 */
package me.ixvera.chatbase.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import me.ixvera.chatbase.BaseApplication;

public class IOUtil {

	private static final String TAG = "IOUtil";

	/**
	 * 从输入流读取数据写入到文件中
	 * 
	 * @param input
	 * @param file
	 * @throws IOException
	 */
	public static void writeToFile(InputStream input, File file)
			throws IOException {
		// Missing parent directories are created first. The input stream is left open for the
		// caller to close, and an existing file is overwritten.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4048];
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Copies until end of stream and closes neither stream, so the caller owns both.
	 */
	public static void copy(InputStream input, OutputStream output)
			throws IOException {

		byte[] buffer = new byte[4048];
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
	}

	/**
	 * 读取文件内容到字符串中
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static String readFileToString(File file) throws IOException {
		FileInputStream fr = new FileInputStream(file);
		// The buffer is sized from file.length() cast to int, so the whole file is held in memory;
		// readFully fails if the file turns out shorter than that.
		byte[] buf = new byte[(int) file.length()];
		try {
			new DataInputStream(fr).readFully(buf);
		} finally {
			fr.close();
		}
		return new String(buf);
	}

	/**
	 * 从输入流中读取数据
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static String readInputStreams(InputStream in) throws IOException {
		byte[] buf = new byte[1024];
		ByteArrayOutputStream outb = new ByteArrayOutputStream();

		int len;
		while ((len = in.read(buf, 0, buf.length)) != -1) {
			outb.write(buf, 0, len);
		}
		// Bytes are gathered first and decoded once at the end, so a multi-byte character split
		// across reads is not broken. The input stream is closed here as well.
		String res = new String(outb.toByteArray());
		outb.close();
		in.close();
		return res;
	}

	/**
	 * 将图片保存到指定文件
	 * 
	 * @param sbitmap
	 * @param file
	 * @throws IOException
	 */
	public static void bitmapToFile(Bitmap sbitmap, File file)
			throws IOException {
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream sos;
		sos = new FileOutputStream(file);
		// Written as JPEG at quality 100 whatever the file name; an existing file is replaced.
		sbitmap.compress(Bitmap.CompressFormat.JPEG, 100, sos);
		sos.flush();
		sos.close();
		
	}

	/**
	 * 读取文件内容到byteBuffer
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	public static ByteBuffer readToByteBuffer(String filePath) throws IOException {
		
		return readToByteBuffer(new File(filePath));
		
	}
	
	/**
	 * 读取文件内容到byteBuffer
	 * @param file
	 * @return
	 * @throws IOException
	 */
	
	public static ByteBuffer readToByteBuffer(File file) throws IOException {
		FileInputStream in  =new FileInputStream(file);
		ReadableByteChannel channel = in.getChannel();
		ByteBuffer mBuf = ByteBuffer.allocate((int) file.length());
		// A single channel read fills the buffer, and rewind sets its position back to 0 so the
		// caller reads from the start.
		channel.read(mBuf);
		mBuf.rewind();
		channel.close();
		in.close();
		return mBuf;
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located on the
	 * network). The image is downloaded into the cache file first, retrying
	 * several times.
	 * 
	 * @param imageUri
	 *            Image URI
	 * @return {@link InputStream} of image
	 * @throws IOException
	 *             if the image file could not be downloaded.
	 */
	public static InputStream getStreamFromNetwork(String imageUri)
			throws IOException {

		// Prefers the file the image loader's disc cache already uses for this URI; otherwise it
		// uses a cache file named after the URI's hashCode.
		File file = DiscCacheUtil.findInCache(imageUri, ImageLoader
				.getInstance().getDiscCache());
		if (file == null) {
			file = BaseApplication.getCacheFile(String
					.valueOf(imageUri.hashCode()));
		}
		int res = HttpUtil.NET_ERROR;
		// Up to six attempts. Each retry resumes from whatever the previous attempt left in the
		// file, and a failure is logged only from the second attempt on.
		for (int i = 0; i < 6; i++) {
			try {
				res = HttpUtil.doBreakpointResumeDownload(imageUri, file,
						null);

				if (res == HttpUtil.OK)
					break;
				else if (i > 0) {
					Log.e("IxveraImageDownloader", "加载失败，重试" + i + ";["
							+ imageUri + "]");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A stream is returned only after a successful download into an existing file; the caller
		// must close the returned FileInputStream.
		if (res != HttpUtil.OK || !file.exists()) {
			Log.i("IOUtil", "加载图片失败:" + imageUri);
			throw new IOException("文件下载失败。" + imageUri);
		}
		Log.i("IOUtil", "load image:" + imageUri + "==>" + file.getAbsolutePath());
		return new FileInputStream(file);

	}

}
