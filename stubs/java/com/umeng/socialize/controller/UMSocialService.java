// Stand-in for the Umeng social share SDK (not served): a plain stand-in that lets the app run, sharing nothing.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(UMediaObject media) {
	}

	public void setShareContent(String content) {
	}

	/**
	 * Opens no share panel, unlike the SDK's openShare.
	 */
	public void openShare(Activity activity, boolean forceStatic) {
	}
}
