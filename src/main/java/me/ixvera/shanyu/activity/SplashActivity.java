/*
 * Starts the background ShanyuService, then either goes straight to the main screen for a user
 * already known in Globals, or shows a fading splash image and a five-page guide whose last page
 * starts QQ sign-in. A successful QQ answer is stored in the "login.data" preferences and passed
 * to getPicAndSave on a background thread. That method logs into the app server, reads the QQ
 * profile, saves sex and, when no nickname is known yet, nickname and avatar, then opens
 * MeActivity_. The token fields and the progress dialog are shared between the QQ listener, the
 * background method and the @UiThread helpers that show dialogs and toasts.
 */
package me.ixvera.shanyu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.TimeUtil;
import me.ixvera.shanyu.R;
import me.ixvera.shanyu.ShanyuApplication;
import me.ixvera.shanyu.ShanyuService;
import me.ixvera.shanyu.adapter.StartAppPageViewAdapter;
import me.ixvera.shanyu.util.JsonHelper;
import me.ixvera.shanyu.util.QQLoginUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/*** 
 * 闪屏页
 *  ：启动服务，已登录则进入主页，否则展示引导页并通过QQ登录
 */
@EActivity(R.layout.splash_activity)
public class SplashActivity extends BaseActivity implements View.OnClickListener {
	@ViewById
	ImageView iv_photo;
	@ViewById
	ViewPager viewPager;
	protected static final String TAG = "SplashActivity";
	@Extra
	Boolean isFirstLogin;
	/**
	 * When true, the session check is skipped and the guide opens directly on its login page, with
	 * no splash animation.
	 */
	@Extra("quit") boolean quit=false;
	public ImageView main_imageview;
	private ImageView firstPage;
	private ImageView secondPage;
	private ImageView thirdlyPage;
	private ImageView fourthlyPage;
	private View pageStart;
	/**
	 * The order in which pages are added sets their ViewPager index, so index 4 is the login page
	 * that initShow jumps to.
	 */
	private final List<View> viewList = new ArrayList<View>();
	private Handler handler = new Handler();
	private StartAppPageViewAdapter startAppPageViewAdapter;

	@AfterViews
	public void initShow() {
		Intent ixvera = new Intent(getApplicationContext(), ShanyuService.class);
		getApplicationContext().startService(ixvera);
		mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
		preferences = getSharedPreferences("login.data", Context.MODE_PRIVATE);
		// The quit path sets the current item after firstLogin, because the adapter must exist
		// before a page can be selected.
		if (quit) {
			firstLogin();
			viewPager.setVisibility(View.VISIBLE);
			viewPager.setCurrentItem(4);
		} else {
			// The string "null" is the default so that the checks below treat a missing value and
			// a stored "null" alike.
			access_token = preferences.getString("access_token", "null");
			openid = preferences.getString("openid", "null");
			expires_in = preferences.getLong("expires_in", 0);
			// The last alternative repeats the userId test, so the stored token values never
			// change the outcome: a non-null, non-empty Globals.userId alone leads to toMain.
			if (Globals.userId != null
					&& (!Globals.userId.equals(""))
					&& ((!access_token.equals("") && !access_token.equals("null"))
							|| (!openid.equals("") && !openid.equals("null"))
							|| (expires_in != 0) || Globals.userId != null)) {
				toMain();
			} else {
				showSplash();
				firstLogin();
			}
		}
	}

	@UiThread
	public void showSplash() {
		iv_photo.setVisibility(View.VISIBLE);
		// The image fades from 20% to full opacity over 2000 ms, and the listener then swaps it
		// for the guide pager.
		AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
		aa.setDuration(2000);
		iv_photo.startAnimation(aa);
		aa.setAnimationListener(getAnimationListener());
	}

	public void toMain() {
		Intent intent = new Intent(this, ShanyuActivity_.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 将个人的信息带过去，带个标识：是否第一登陆过来的
	 */
	@UiThread
	public void toMeUserInfo() {
		// This is the normal end of sign-in, so it dismisses the dialog that onComplete showed.
		if (progressDialog != null) {
			closeDialog();
		}
		Intent intent = new Intent(this, MeActivity_.class);
		Bundle bundle = new Bundle();
		// MeActivity_ always receives isFirstLogin as true here; the head bitmap is added only
		// when one is set.
		bundle.putBoolean("isFirstLogin", true);
		if (head_bitmap != null) {
			bundle.putParcelable("head_bitmap", head_bitmap);
		}
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * 构建引导页，最后一页为登录入口
	 */
	private void firstLogin() {
		// Only the first page gets explicit MATCH_PARENT layout parameters; the other images rely
		// on the adapter and the pager for their size.
		firstPage = new ImageView(this);
		firstPage.setBackgroundResource(R.drawable.ixvera_start_app_pic);
		firstPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		secondPage = new ImageView(this);
		secondPage.setBackgroundResource(R.drawable.ixvera_start_app_two);
		thirdlyPage = new ImageView(this);
		thirdlyPage.setBackgroundResource(R.drawable.ixvera_start_app_three);
		fourthlyPage = new ImageView(this);
		fourthlyPage.setBackgroundResource(R.drawable.ixvera_start_app_four);
		pageStart = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_splash_enter_page, null);
		TextView logingenter = (TextView) pageStart
				.findViewById(R.id.loging_enter);
		// Clicks on the enter text are routed to onClick, which holds the network check and the QQ
		// login call.
		logingenter.setOnClickListener(this);

		viewList.add(firstPage);
		viewList.add(secondPage);
		viewList.add(thirdlyPage);
		viewList.add(fourthlyPage);
		viewList.add(pageStart);
		startAppPageViewAdapter = new StartAppPageViewAdapter(viewList);
		viewPager.setAdapter(startAppPageViewAdapter);
		viewPager.setOnPageChangeListener(getPageChangeListener());
	}

	public Animation.AnimationListener getAnimationListener() {
		return new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Null checks guard against the callback arriving after the views are gone.
				if (iv_photo != null)
					iv_photo.setVisibility(View.GONE);
				if (viewPager != null)
					viewPager.setVisibility(View.VISIBLE);
			}
		};
	}

	public ViewPager.OnPageChangeListener getPageChangeListener() {

		return new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loging_enter:
			// Without a network, no QQ login is started and only a long toast is shown; the user
			// can tap again.
			if(NetUtil.networkCheck()){
				mTencent.login(this, "all", new BaseUiListener());
			}else{
				Toast.makeText(this, "无网络链接\u032c", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 清除闪屏界面的图片
	 */
	private void clearSplash() {
		viewList.clear();
		firstPage.destroyDrawingCache();
		secondPage.destroyDrawingCache();
		pageStart.destroyDrawingCache();
	}

	/**
	 * Used both to create the Tencent instance and as the oauth_consumer_key in the profile query
	 * built in getPicAndSave.
	 */
	private static String QQ_APP_ID = "YOUR_QQ_APP_ID";// 腾讯开放平台申请的appId
	private Tencent mTencent;
	private SharedPreferences preferences = null;
	private String access_token;
	private String openid;
	private long expires_in;
	private Bitmap head_bitmap;
	private ProgressDialog progressDialog = null;
	private File sdtemppic = ShanyuApplication.getCacheFile("tmp_pic_"
			+ SystemClock.currentThreadTimeMillis() + ".jpg");

	class BaseUiListener implements IUiListener {

		public void onComplete(Object response) {
			// The dialog is shown before parsing and is dismissed in toMeUserInfo, or when the
			// answer or the server login fails.
			showDialog();
			doComplete((JSONObject) response);
		}

		/**
		 * getString and getLong throw JSONException if a key is missing; in that case nothing is
		 * saved, the dialog is closed and the error is toasted.
		 */
		protected void doComplete(JSONObject values) {
			try {
				access_token = values.getString("access_token");
				openid = values.getString("openid");
				expires_in = values.getLong("expires_in");
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("access_token", access_token);
				edit.putString("openid", openid);
				edit.putLong("expires_in", expires_in);
				// commit writes the preferences synchronously, so the tokens are stored before the
				// server login starts.
				edit.commit();
				getPicAndSave();
			} catch (JSONException e) {
				closeDialog();
				toastStr("onError: " + e.getMessage());
			}
		}

		@Override
		public void onError(UiError e) {
			QQLoginUtil.toastMessage(SplashActivity.this,
					"onError: " + e.errorDetail);
			QQLoginUtil.dismissDialog();

		}

		@Override
		public void onCancel() {
			QQLoginUtil.toastMessage(SplashActivity.this, "onCancel: ");
			QQLoginUtil.dismissDialog();
		}
	}

	private static String URL = "https://openmobile.qq.com/user/get_simple_userinfo";

	/**
	 * QQ登錄成功后，開啟一個線程獲取圖片
	 */
	@Background
	public void getPicAndSave() {
		// Runs on a background thread. A failed server login is shown and ends the sign-in here;
		// the user stays on this screen and can sign in again.
		Globals.qqToken = openid;
		try {
			ApiImpl.loginByQQ();
			Log.i(TAG, "登录服务器成功" + Globals.userId);
		} catch (Exception e) {
			Log.i(TAG, "登录服务器错误" + Globals.userId);
			closeDialog();
			toastStr("登录服务器错误");
			return;
		}

		// The profile query combines the app id, the QQ access token and the openid saved by
		// doComplete.
		String fuckUrl = URL + "?" + "oauth_consumer_key=" + QQ_APP_ID
				+ "&access_token=" + access_token + "&openid=" + openid;
		String jsonStr = QQLoginUtil.loadTextFromURL(fuckUrl);
		Log.i(TAG, jsonStr);
		String[] my_record_fields = { "msg", "ret", "nickname",
				"figureurl_qq_1", "figureurl_qq_2", "gender" };
		// 构造Json与Map对应关系
		Map<String, Object> rowMap = JsonHelper.jsonStringToMap(jsonStr,
				my_record_fields, null); // 调用方法，获得返回内容的map;
		// 得到性別
		Globals.sex = rowMap.get("gender").toString().trim().equals("男") ? 1 : 2;
		// Any gender other than "男", including an empty one, maps to 2. The value is sent to the
		// server by a separate background task, so this method does not wait for it.
		saveUserInfoTask("sex", String.valueOf(Globals.sex));
		Globals.save();
		// Nickname and avatar are taken from QQ only when no usable nickname exists; "无名" is the
		// same placeholder UserinfoActivity shows for a missing name. Otherwise this whole block
		// is skipped and the QQ avatar is not fetched.
		if (Globals.nickname == null || Globals.nickname.trim().length() <= 0
				|| "无名".equals(Globals.nickname)) {
			Globals.nickname = rowMap.get("nickname").toString();
			saveUserInfoTask("maskName", Globals.nickname);
			Globals.save();
			// 首先保存上QQ的图像
			Bitmap headBitmapTemp = null;
			File tempFile = null;
			try {
				// The avatar is fetched only when ret parses to 0. figureurl_qq_2 is preferred,
				// and figureurl_qq_1 is used when it is null or empty. A failed download leaves
				// tempFile null, so the save step below is skipped.
				if (Integer.parseInt(rowMap.get("ret").toString()) == 0) {
					// 有 figureurl_qq_2 时取它，否则取 figureurl_qq_1
					if (rowMap.get("figureurl_qq_2") == null
							|| rowMap.get("figureurl_qq_2").toString()
									.equals("")) {
						headBitmapTemp = QQLoginUtil.getbitmap(rowMap.get(
								"figureurl_qq_1").toString());
					} else {
						headBitmapTemp = QQLoginUtil.getbitmap(rowMap.get(
								"figureurl_qq_2").toString());
					}
					if (headBitmapTemp != null) {
						// 如果获取到了头像
						tempFile = ShanyuApplication.getCacheFile(TimeUtil
								.getFileName() + "cropped_avatar.jpg");
					}else{
						Log.i(TAG, "保存失败了");
					}
				} else {
					Log.i(TAG, "头像保存失败");
				}
			} catch (Exception e) {
				Log.i(TAG, "头像保存失败");
			}
			if (tempFile != null) {
				/**
				 * 将文件保存到本地，然后上传到服务器
				 */
				try {
					FileOutputStream print = new FileOutputStream(tempFile);
					// Compresses as JPEG at quality 100 into the cache file, stores its path under
					// PREFS_USER_AVATAR, then queues the upload. Any exception in this block is
					// swallowed.
					headBitmapTemp.compress(Bitmap.CompressFormat.JPEG, 100, print);
					// 保存到本地
					prf.savePreference("PREFS_USER_AVATAR",
							tempFile.getAbsolutePath());
					upLoadUserAvatarTask(tempFile);
					print.close();
				} catch (Exception e) {
				}
			}
		}
		// Reached once the server login succeeded, whether or not the profile fetch or avatar
		// steps did.
		toMeUserInfo();
	}

	@UiThread
	@Override
	public void toastStr(String str) {
		// Null or empty messages are dropped without a toast.
		if (str != null && !"".equals(str)) {
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Background
	void upLoadUserAvatarTask(File tempFile) {
		// 调用服务器接口
		try {
			// Only HTTP 200 counts as success. Any other status or exception is just logged, and
			// the upload is not retried.
			int result = HttpUtil.uploadByHttpClient("upload/updateUserImage.jspx", "file",
					tempFile);
			if (result == 200) {
				Log.i(TAG, "上传成功");
			} else {
				Log.i(TAG, "上传失败" + result);
			}
		} catch (Exception emodel) {
			emodel.printStackTrace();
		}
	}
	@Background
	void saveUserInfoTask(String attr, String value) {
		try {
			// JSONObject.quote escapes the value and wraps it in quotes, but the attribute name is
			// inserted as is. For example, attr "sex" with value "1" gives &str={sex:"1"}.
			String url = "user/update.json",
					param=("&str={" + attr + ":" + JSONObject.quote(value) + "}");
			HttpUtil.post(url, param);
		} catch (Exception esave) {
			esave.printStackTrace();
		}

	}

	@UiThread
	public void showDialog() {
		// A new dialog is created on each call and replaces the reference that closeDialog
		// dismisses.
		progressDialog = new ProgressDialog(SplashActivity.this);
		progressDialog.setMessage("登陆成功,加载信息中...");
		progressDialog.show();
	}

	@UiThread
	public void closeDialog() {
		// If showDialog has never run, this does nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
