// Stand-in for the Umeng social share SDK (not served): a plain stand-in that lets the app run, sharing nothing.
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService();
	}
}
