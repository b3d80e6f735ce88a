/*
 * Performs a plain HTTP GET and returns the body as text, turning every failure into an empty
 * string.
 */
package me.ixvera.shanyu.util;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import me.ixvera.chatbase.utils.IOUtil;

/**
 * GET 取文本
 */
public class HttpClientHelper {
	private static final String TAG = "HttpClientHelper";

	/**
	 * GET 一个地址，返回响应正文；出错时返回 ""（不返回 null）
	 */
	public static String loadTextFromURL(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(false);
			// An HTTP error status makes getInputStream throw, so it also ends in "", as do a bad
			// address and a timeout; the finally disconnects only after the body is read.
			return IOUtil.readInputStreams(conn.getInputStream());
		} catch (Exception e) {
			Log.e(TAG, "GET failed: " + url + " " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
