/*
 * Runs a background check for as long as the service lives. A Timer created in the constructor
 * fires at once and then every 60000 ms, counting ticks in num and logging an error when an app
 * activity is on top but XMPP is not authenticated. onBind returns null, and onDestroy cancels the
 * timer.
 */
package me.ixvera.shanyu;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.service.IxveraXMPPConnect;

@SuppressLint("NewApi")
public class ShanyuService extends Service {
	long num=0;
	Timer timer;
	public ShanyuService(){
		timer=new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				num++;
				if(BaseApplication.isTopActivity()){
					if(!IxveraXMPPConnect.isAuthenticated()){
						Log.e("LoadBlogService", "XMPP连接不可用！");
					}
				}
			}
		};
		timer.schedule(timerTask, 0, 60000);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
}
