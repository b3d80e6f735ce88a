/*
 * Static helpers for the QQ login flow: a toast that may be requested from any thread, plus
 * blocking downloads of text and of a bitmap. The downloads report failure as "" or null instead
 * of throwing.
 */
package me.ixvera.shanyu.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.ixvera.chatbase.utils.IOUtil;

/**
 * QQ 登录流程用到的小工具：提示、取网页文本、取图片
 */
public class QQLoginUtil {
	private static final String TAG = "QQLoginUtil";
	private static final int TIMEOUT = 10000;

	public static void toastMessage(final Activity activity, final String message) {
		// Posts to the UI thread because the toast must be shown there, while callers may be on a
		// worker thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * QQLoginUtil shows no dialog of its own (the login dialog is SplashActivity's, closed in
	 * toMeUserInfo), so there is nothing to close here.
	 */
	public static void dismissDialog() {
	}

	/**
	 * GET 一个地址的文本；取不到时返回 ""
	 */
	public static String loadTextFromURL(String url) {
		return HttpClientHelper.loadTextFromURL(url);
	}

	/**
	 * 下载一张图片；失败时返回 null
	 */
	public static Bitmap getbitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data that is not a picture, so that case also ends
				// in null.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "bitmap failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Only configures the connection; the request is made when getInputStream is first called.
	 */
	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}
}
