/*
 * Serves as the base for the app's activities. onCreate gathers the audio and input services, a
 * preference manager and the shared ImageLoader, then calls initUIResources before initUIDate, so
 * subclasses bind views before filling data. Volume keys drive the media stream directly and Back
 * finishes the activity. Resume and pause are reported to the analytics agent, and the loader's
 * memory cache is cleared on stop and on destroy.
 */
package me.ixvera.shanyu.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.shanyu.helper.IxveraPreferenceManager;
import me.ixvera.shanyu.interfaces.DrawableUI;

public  abstract class  BaseActivity extends Activity  implements DrawableUI{
	/**
	 * 音量的管理
	 */
	AudioManager am;
	/**
	 * 软盘管理
	 */
	protected InputMethodManager imm;
	/**
	 * 存储用户的一些数据
	 */
	IxveraPreferenceManager prf;
	protected ImageLoader imgLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		am=(AudioManager) BaseApplication.context.getSystemService(AUDIO_SERVICE);
		imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		prf = new IxveraPreferenceManager(BaseApplication.getAppContext());
		imgLoader=ImageLoader.getInstance();
		initUIResources();// 初始化一些资源，比如findViewById或获取控件ImageView 获取资源文件等。。。。
		initUIDate();//填充资源，比如填充视图中的数据
	}
	@Override
	public void initUIResources() {}
	@Override
	public void initUIDate() {}
	public void toastStr(String msg){
		if(msg!=null&&!"".equals(msg)){
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	public boolean isNotNull(String value){
		return value!=null&&!"".equals(value);
	}
	
	/**
	 * 音量键的监听事件，调整媒体音量。
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys return true for both press and release, so the system never handles them.
		// Only the release changes the volume, by one step, and raising stops at the maximum.
		boolean res = true;
		switch (event.getKeyCode()) {
		// 监听音量的加键 
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if(am.getStreamVolume(AudioManager.STREAM_MUSIC)!=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
				// 调整音量  
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI);
			}
			break;
		// 监听音量的减键  
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// 调整音量
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
			}
			break;
		default:
			// All other keys keep the default dispatch and its result.
			res = super.dispatchKeyEvent(event);
			break;
		}
		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes directly and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing on stop as well as on destroy frees cached bitmaps as soon as the activity is
		// hidden.
		imgLoader.clearMemoryCache();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imgLoader.clearMemoryCache();
	}
	
	
}
