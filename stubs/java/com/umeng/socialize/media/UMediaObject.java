// Stand-in for the Umeng social share SDK (not served): a plain stand-in that lets the app run, sharing nothing.
package com.umeng.socialize.media;

/** What UMSocialService.setShareMedia takes: a picture or a platform's share content. */
public interface UMediaObject {
}
