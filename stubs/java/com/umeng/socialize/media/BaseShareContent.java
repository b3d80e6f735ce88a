// Stand-in for the Umeng social share SDK (not served): a plain stand-in that lets the app run, sharing nothing.
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {
	public void setShareContent(String content) {
	}

	public void setShareImage(UMImage image) {
	}
}
