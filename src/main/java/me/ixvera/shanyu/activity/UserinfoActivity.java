/*
 * Shows the profile of the user whose id arrives as the userId extra. It first fills the screen
 * from the locally stored Contact. When the network is up, it also starts a background refresh
 * whose results come back as UserinfoGet events on Consts.BUS. Events for other users are ignored,
 * and matching ones re-render the screen on the UI thread.
 */
package me.ixvera.shanyu.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.event.UserinfoGet;
import me.ixvera.chatbase.utils.ChatUtils;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.shanyu.R;
import me.ixvera.shanyu.view.RoundCornerAvatar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_userinfo)
public class UserinfoActivity extends Activity {
	private static final String TAG = "UserinfoActivity";
	@ViewById ImageView btn_back;
	@ViewById TextView tv_singlechat;
	@ViewById TextView blacklist;
	@ViewById TextView tv_edit_sex;
	@ViewById TextView tv_edit_hometown;
	@ViewById TextView tv_edit_sign_describe;
	@ViewById TextView tv_edit_city;
	@ViewById TextView tv_edit_birth;
	@ViewById TextView tv_edit_constellation;
	@ViewById RoundCornerAvatar img_avatar;
	@Extra("isFirstLogin")
	boolean isFirstLogin;
	@ViewById TextView edit_name;
	@ViewById TextView tv_edit_education;
	@ViewById TextView tv_edit_job;

	@Extra
	String userId;
	
	/**
	 * Set once in initView from local data. Neither the background refresh nor later bus events
	 * change it, and it gates the single-chat button.
	 */
	private Contact contact = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is registered in onCreate and unregistered in onDestroy, so UserinfoGet
		// events are only received while it exists.
		Consts.BUS.register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Consts.BUS.unregister(this);
	}

	@Background
	public void updateUserInfo() {
		// This local lookup shadows the field. It triggers updateUserHead and syncGetInfo on the
		// stored contact, and any refreshed data reaches the screen only through OnUserInfoChange.
		Contact contact = Contact.findByUserId(userId);
		if (contact != null) {
			contact.updateUserHead();
			contact.syncGetInfo();
		}
	}

	@AfterViews
	public void initView() {
		if (NetUtil.networkCheck()) {
			updateUserInfo();
		} else {
			Toast.makeText(getBaseContext(), "亲！设置前请确保网络连接 ", Toast.LENGTH_SHORT).show();
		}
		// 从本地读取该用户的联系人信息
		contact = Contact.findByUserId(userId);
		// The refresh above runs asynchronously, so the first render always uses whatever is
		// stored locally. When no contact is stored, the layout defaults stay.
		initUserInfo(contact);
	}

	@UiThread
	public void initUserInfo(final Contact contact) {
		if (contact == null) {
			return;
		}
		String url=Consts.getUserHead(contact.userId);
		Log.d("upLoadd", url+" Setting: = ");
		// The avatar loads asynchronously, and img_avatar changes only once loading completes.
		ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {  
            @Override  
            public void onLoadingComplete(String imageUri, View view,  
                    Bitmap loadedImage) {  
            	img_avatar.setImageBitmap(loadedImage);
            };  
		});
		// Only sex 1 shows "男"; 2, 0 or any other value shows "女".
		if (contact.sex == 1) {
			tv_edit_sex.setText("男");
		} else {
			tv_edit_sex.setText("女");
		}
		if (isNotNull(contact.nickname)) {
			edit_name.setText(contact.nickname);
		} else {
			edit_name.setText("无名");
		}
		// A positive age is shown with the suffix, for example 25 becomes "25岁". Zero or a
		// negative age shows "未知".
		if(contact.age>0){
			tv_edit_birth.setText(contact.age+"岁");
		}else{
			tv_edit_birth.setText("未知");
		}
		// Each text field uses isNotNull, so blank values and the literal string "null" fall back
		// to "未知". The signature instead falls back to "暂无介绍".
		if (isNotNull(contact.city)) {
			tv_edit_city.setText(contact.city);
		} else {
			tv_edit_city.setText("未知");
		}
		if (isNotNull(contact.hometown)) {
			tv_edit_hometown.setText(contact.hometown);
		} else {
			tv_edit_hometown.setText("未知");
		}
		if (isNotNull(contact.job)) {
			tv_edit_job.setText(contact.job);
		} else {
			tv_edit_job.setText("未知");
		}

		if (isNotNull(contact.education)) {
			tv_edit_education.setText(contact.education);
		} else {
			tv_edit_education.setText("未知");
		}
		if (isNotNull(contact.constellation)) {
			tv_edit_constellation.setText(contact.constellation);
		} else {
			tv_edit_constellation.setText("未知");
		}
		if (isNotNull(contact.signature)) {
			tv_edit_sign_describe.setText(contact.signature);
		} else {
			tv_edit_sign_describe.setText("暂无介绍");
		}
	}
	
	@Subscribe
	public void OnUserInfoChange(UserinfoGet event){
			// The contact in the event must have a non-null userId for equals to work.
			// initUserInfo is @UiThread, so the update reaches the main thread whichever thread
			// posted the event.
			if(event.contact.userId.equals(userId)){
				initUserInfo(event.contact);
			}
	}
	@Click
	public void btn_back() {
		finish();
	}

	@Click
	public void tv_singlechat() {
		// Chat opens only if a contact was found locally when the screen was set up.
		if (contact != null) {
			ChatUtils.startSingleChat(this, userId, false);
		}
	}

	@Click
	public void blacklist() {
		Toast.makeText(getBaseContext(), "come soon", Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// Back finishes the activity and returns true to consume the key; every other key goes to
		// the default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public boolean isNotNull(String str) {
		// Case-sensitive: null, "", "  " and "null" give false, while "Null" gives true.
		return str != null && !"".equals(str.trim()) && !"null".equals(str);
	}

	@UiThread
	public void toastStr(String str) {
		// Same behaviour as SplashActivity.toastStr: null or empty messages show nothing.
		if (str != null && !"".equals(str)) {
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT)
					.show();
		}
	}
}
