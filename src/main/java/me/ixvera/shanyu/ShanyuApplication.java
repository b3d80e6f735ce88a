/*
 * Fills the static IxveraSettings fields with this app's activity classes, logo, server address
 * and flags, then runs BaseApplication's startup. The assignments come before super.onCreate(), so
 * they are already set while it runs.
 */
package me.ixvera.shanyu;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.shanyu.activity.MeActivity_;
import me.ixvera.shanyu.activity.SplashActivity_;
import me.ixvera.shanyu.activity.UserinfoActivity_;

public class ShanyuApplication extends BaseApplication {
	@Override
	public void onCreate() {
		IxveraSettings.UserinfoActivity=UserinfoActivity_.class;
		IxveraSettings.SettingActivity=MeActivity_.class;
		IxveraSettings.SplashActivity=SplashActivity_.class;
		IxveraSettings.EnableMuc=false;
		IxveraSettings.R_drawable_logo=R.drawable.logo;
		IxveraSettings.IP_OPENFIRE="203.0.113.105";
		IxveraSettings.QQ_weixin_id="TODO";
		super.onCreate();
	}
}
