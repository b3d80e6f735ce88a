// Plain stand-in for the QQ Connect SDK sign-in (com.tencent.tauth.Tencent): no QQ client or server here.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

/**
 * login() signs this device in at once: the callback gets an openid fixed for this app id and
 * device, a fresh access token and its lifetime, as QQ would hand them back.
 */
public class Tencent {
	/** Lifetime of a token in seconds (90 days). */
	private static final long EXPIRES_IN = 90L * 24 * 3600;
	private final String appId;
	private final Context context;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	/**
	 * Shows no screen and ignores activity and scope, unlike the QQ SDK, whose login opens QQ's
	 * authorization page for that scope.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject values = new JSONObject();
		try {
			String device = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			values.put("openid", hex(MessageDigest.getInstance("MD5").digest(
					(appId + ":" + device + ":" + context.getPackageName()).getBytes("UTF-8"))));
			byte[] token = new byte[16];
			new SecureRandom().nextBytes(token);
			values.put("access_token", hex(token));
			values.put("expires_in", EXPIRES_IN);
		} catch (Exception e) {
			listener.onError(new UiError(-1, "login failed", e.toString()));
			return -1;
		}
		// The answer comes back later on the main thread, as after QQ's own login screen.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
		return 0;
	}

	private static String hex(byte[] bytes) {
		return String.format(Locale.US, "%032X", new BigInteger(1, bytes));
	}
}
