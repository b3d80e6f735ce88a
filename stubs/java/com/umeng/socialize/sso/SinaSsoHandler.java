// Stand-in for the Umeng social share SDK (not served): a plain stand-in that lets the app run, sharing nothing.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
