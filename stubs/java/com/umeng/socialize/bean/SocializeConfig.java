// Stand-in for the Umeng social share SDK (not served): a plain stand-in that lets the app run, sharing nothing.
package com.umeng.socialize.bean;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

public class SocializeConfig {

	public void removePlatform(SHARE_MEDIA... platforms) {
	}

	public void supportQQPlatform(Activity activity, String url) {
	}

	public UMWXHandler supportWXPlatform(Activity activity, String appId, String url) {
		return new UMWXHandler();
	}

	public UMWXHandler supportWXCirclePlatform(Activity activity, String appId, String url) {
		return new UMWXHandler();
	}

	/**
	 * Keeps nothing; in the SDK, getSsoHandler later returns this handler.
	 */
	public void setSsoHandler(UMSsoHandler handler) {
	}

	/** No sign-in screen is ever started here, so no handler waits for a result: null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
