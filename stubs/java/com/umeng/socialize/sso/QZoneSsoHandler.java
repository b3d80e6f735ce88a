// Stand-in for the Umeng social share SDK (not served): a plain stand-in that lets the app run, sharing nothing.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
	public QZoneSsoHandler(Activity activity) {
	}
}
