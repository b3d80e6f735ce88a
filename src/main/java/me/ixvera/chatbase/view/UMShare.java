/*
 * Builds share controllers from the Umeng social SDK for the app and for group rooms.
 * getController sets up the shared image, text and per-platform content, QQ and WeChat links, and
 * SSO handlers. The two getUMSocialService overloads add a WeChat Moments entry pointing either at
 * the base share URL or at a room-specific one. The injected bean calls init for a room and then
 * open to show the share panel; open before init fails because mController is still null.
 */
package me.ixvera.chatbase.view;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.DoubanShareContent;
import com.umeng.socialize.media.RenrenShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.HttpUtil;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UMShare {
	/**
	 * Set by AndroidAnnotations to the activity that owns this bean.
	 */
	@RootContext
	public Activity activity;
	/**
	 * Null until init runs.
	 */
	public UMSocialService mController;
	public void init(MucRoom room){
		mController = getUMSocialService(activity, room.description, room.roomId);
	
	}
	public void open(){
		mController.openShare(activity, false);
	}
	public static UMSocialService getController(Activity context, String url,String tit,String cnt){
		final UMSocialService mController = UMServiceFactory
				.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		mController.getConfig().removePlatform(SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);

		// 设置分享图片, 参数2为图片的url地址
		final UMImage ui = new UMImage(BaseApplication.context,
				"http://img2.ph.126.net/Kc0ezbjsxWkwIE008sjYLw==/85005443066677496.png");
		ui.setTitle(tit);
	
		mController.setShareMedia(ui);
		// QQ and WeChat receive the URL as their link target instead of text, and WeChat also gets
		// tit as its title.
		mController.getConfig().supportQQPlatform(context, url);
		mController.setShareContent(cnt);
		TencentWbShareContent tencentWbContent  = new TencentWbShareContent();
		tencentWbContent.setShareContent(cnt+url);
		tencentWbContent.setShareImage(ui);
		mController.setShareMedia(tencentWbContent);
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareContent(cnt+url);
		sinaContent.setShareImage(ui);
		mController.setShareMedia(sinaContent);
		RenrenShareContent renrenContent = new RenrenShareContent();
		renrenContent.setShareContent(cnt+url);
		renrenContent.setShareImage(ui);
		mController.setShareMedia(renrenContent);
		final DoubanShareContent doubanContent = new DoubanShareContent();
		doubanContent.setShareContent(cnt+url);
		mController.setShareMedia(doubanContent);
		final UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(context,
				IxveraSettings.QQ_weixin_id, url);
		wxHandler.setWXTitle(tit);
		// 设置SSO handler
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new QZoneSsoHandler(context));
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());

		return mController;
	}
	/**
	 * App-wide share: base URL, with the same fixed string used as both title and text.
	 */
	public static UMSocialService getUMSocialService(Activity context){
		final String url = getShareURL();
		final UMSocialService mController = getController(context, url, "闪族,最刺激最肆无忌惮的社区", "闪族,最刺激最肆无忌惮的社区");
		UMWXHandler circleHandler = mController.getConfig().supportWXCirclePlatform(context,
				IxveraSettings.QQ_weixin_id, url);
		circleHandler.setCircleTitle("我正在闪族，你也加入吧，释放你内心的野兽……");
		return mController;
	}
	/**
	 * Room share: adds name=roomId to the URL, using "?" if the URL has no query yet and "&"
	 * otherwise. For room 42, ".../wxshare.jspx" becomes ".../wxshare.jspx?name=42". The room
	 * description goes into the title.
	 */
	public static UMSocialService getUMSocialService(Activity context,String descript,String roomId) {
		final String url = getShareURL();
		String rx = "name="+roomId;
		String shareUrl = url;
		if(url.indexOf("?")<0){
			shareUrl += "?"+rx;
		}else{
			shareUrl += "&"+rx;
		}
		final UMSocialService mController = getController(context, shareUrl, "火爆“"+descript+"”族，就等你来！",
		"闪族，最刺激最肆无忌惮的群聊，最激动人心炙手可热的话题");
		UMWXHandler circleHandler = mController.getConfig().supportWXCirclePlatform(context,
				IxveraSettings.QQ_weixin_id, shareUrl);
		circleHandler.setCircleTitle("闪族，最刺激最肆无忌惮的群聊，最激动人心炙手可热的话题");
		return mController;
	}
	/**
	 * The host comes from HttpUtil.ip_api at call time, so a change there affects the next share
	 * that is built.
	 */
	public static final String getShareURL(){
		return "http://"+HttpUtil.ip_api+"/mask/shanzu/softfile.3g.qq.com/wxshare.jspx";
	}
}
