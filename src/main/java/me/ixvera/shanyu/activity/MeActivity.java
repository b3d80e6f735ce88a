/*
 * Shows and edits the signed-in user's profile. On view setup it fills the labels from Globals
 * fields. Each row click opens a picker, a text dialog or the city list; the choice is shown at
 * once and sent to saveUserInfoTask, whose reply reaches handler, which copies the value into
 * Globals and calls Globals.save(). Avatar changes run camera → crop activity → saveCropAvatar, or
 * gallery-with-crop → onActivityResult, and both end in upLoadUserAvatarTask. City and hometown
 * choices arrive through a broadcast receiver registered in afterViews and unregistered in
 * onDestroy.
 */
package me.ixvera.shanyu.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.tencent.mm.sdk.platformtools.FilesCopy;

import java.io.File;
import java.io.FileOutputStream;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.SettingActivity_;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.DialogFactory;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.TimeUtil;
import me.ixvera.shanyu.R;
import me.ixvera.shanyu.ShanyuApplication;
import me.ixvera.shanyu.view.RoundCornerAvatar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InlinedApi", "NewApi" })
@EActivity(R.layout.activity_me)
public class MeActivity extends BaseActivity {

	@ViewById
	ImageView btn_back;
	@ViewById
	TextView tv_edit_sex, tv_edit_sign_describe, tv_edit_birth,
			tv_edit_education, tv_edit_city, tv_edit_constellation,
			tv_edit_hometown, tv_edit_job;
	@ViewById
	RoundCornerAvatar img_avatar;
	@ViewById
	RelativeLayout rl_name_click, rl_sex_click, rl_sign_click,
			rl_education_click, rl_constellation_click, rl_job_click,
			rl_age_click, rl_city_click, rl_hometown_click;
	@ViewById
	ImageView img_setting;

	@ViewById
	TextView title_center, edit_name, tv_share;
	// Stays null when the launching intent carries no such extra, so every use checks for null
	// before unboxing.
	@Extra("isFirstLogin")
	Boolean isFirstLogin;

	private String city;
	@ViewById
	ProgressBar send_progress_bar;
	// The FLAG_ values and REQUEST_SELECT_CITY are request codes matched in onActivityResult and
	// must stay distinct; REQUEST_SELECT_CITY has no case there, because the chosen city comes
	// back through the broadcast receiver instead.
	private static final int FLAG_IMG_CAPTURE_CROP = 1;
	private static final int FLAG_IMG_CAPTURE = 0;
	private int age;
	private static final int FLAG_IMG_SDCARD_TEMP = 2;
	private static final int REQUEST_SELECT_CITY = 3;
	private String username, localname, localcity;
	private int localage;
	// Holds at most one decoded avatar bitmap: every new assignment recycles the previous one
	// first, and onDestroy recycles the last.
	private Bitmap bmp;
	// The file name is fixed when the activity is constructed, so every camera capture during this
	// instance's life writes to the same path; selectListener also stores it in
	// Datas.userAvatarCamera so afterViews can find a capture left over.
	private File file = ShanyuApplication
			.getCacheFile(TimeUtil.getFileName() + "crop_avatar.jpg");// 相机存付的图像文件
	// The gallery picker is asked to write its cropped result here; the FLAG_IMG_SDCARD_TEMP
	// result decodes and uploads this file.
	private File sdtemppic = ShanyuApplication.getCacheFile("tmp_pic_"
			+ SystemClock.currentThreadTimeMillis() + ".jpg"); // 存储剪切好的图片
	private Context mContext;
	// The signature dialog's filter allows 30 characters, but dialogSignListener compares against
	// this value, so an entry of 27 to 30 characters gets a toast and is not saved.
	private static final int SIGN_LENTH = 26;
	// Shared by all four text dialogs: each row click replaces it, and the listeners read the one
	// built by the most recent click.
	private EditText editname;
	private ContentObserver observer;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@UiThread
	public void toastStr(String str) {
		// Null or empty text shows no toast; @UiThread lets background tasks such as
		// saveUserInfoTask call this directly.
		if (str == null || "".equals(str)) {
		} else {
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@AfterViews
	void afterViews() {
		// Only warns; setup continues offline and still shows the values cached in Globals.
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！设置前请确保网络连接 ",
					Toast.LENGTH_SHORT).show();
		}
		// Must stay paired with unregisterReceiver in onDestroy, which would throw if this
		// registration were skipped.
		registerReceiver(broadcast, new IntentFilter("com.ixvera.setting.city"));
		mContext = getApplicationContext();
		title_center.setVisibility(View.VISIBLE);
		title_center.setText("我");

		initAvatar();
		// The observer is kept in a field so onDestroy can unregister the same instance; passing
		// true also delivers changes to URIs below DataKeyVal.
		getContentResolver().registerContentObserver(
				Uri.parse(ShanyuApplication.PROVIDER_PREFIX + "DataKeyVal"),
				true, observer = new ContentObserver(new Handler() {
				}) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
					}
				});
		getSexMsg();
		if (isNotNull(Globals.nickname)) {
			edit_name.setText(Globals.nickname);
		} else {
			edit_name.setText("无名");
		}
		// Zero or negative age counts as unset and shows 未知.
		if (Globals.age > 0) {
			tv_edit_birth.setText(Globals.age + "岁");
		} else {
			tv_edit_birth.setText("未知");
		}
		// Besides failing isNotNull, the literal text "null" and whitespace-only values such as "
		// " also count as no city.
		if (!isNotNull(Globals.city) || "null".equals(Globals.city)
				|| Globals.city.trim().length() <= 0) {
			tv_edit_city.setText("未知");
		} else {
			tv_edit_city.setText(Globals.city);
		}
		if (isNotNull(Globals.hometown)) {
			tv_edit_hometown.setText(Globals.hometown);
		} else {
			tv_edit_hometown.setText("未知");
		}
		if (isNotNull(Globals.job)) {
			tv_edit_job.setText(Globals.job);
		} else {
			tv_edit_job.setText("未知");
		}
		if (isNotNull(Globals.education)) {
			tv_edit_education.setText(Globals.education);
		} else {
			tv_edit_education.setText("未知");
		}
		if (isNotNull(Globals.constellation)) {
			tv_edit_constellation.setText(Globals.constellation);
		} else {
			tv_edit_constellation.setText("未知");

		}
		if (isNotNull(Globals.signature)) {
			tv_edit_sign_describe.setText(Globals.signature);
		} else {
			tv_edit_sign_describe.setText("暂无描述");

		}
		// 初始化拍照头像
		if (Datas.userAvatarCamera != null && Datas.userAvatarCamera.exists()) {
			cropImageUri(Uri.fromFile(Datas.userAvatarCamera));
			Datas.userAvatarCamera = null;
			onCropImage = true;
		} else {
			onCropImage = false;
		}

		// On first login the back button is hidden and the share label becomes a button that opens
		// ShanyuActivity_, passes the flag on and finishes this screen.
		if (isFirstLogin != null && isFirstLogin) {
			tv_share.setText("开启闪语之旅");
			tv_share.setVisibility(View.VISIBLE);
			btn_back.setVisibility(View.GONE);
			tv_share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent intent = new Intent(MeActivity.this,
							ShanyuActivity_.class);

					if (isFirstLogin != null && isFirstLogin)

						intent.putExtra("isFirstLogin", isFirstLogin);
					startActivity(intent);
					MeActivity.this.finish();
				}
			});
		} else {
			tv_share.setText("邀请好友分享");
		}
	}

	@Click
	void rl_constellation_click() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作",
					Toast.LENGTH_SHORT).show();
		} else {
			DialogFactory.createAgeSelectDialog(this,
					R.array.constellations,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// substring(0, 3) keeps the first three characters of the chosen
							// entry, so every entry of R.array.constellations must be at least
							// three characters long or this throws
							// StringIndexOutOfBoundsException.
							String[] constellations = getResources()
									.getStringArray(R.array.constellations);
							if (constellations[which] != null) {
								String constellation = constellations[which]
										.substring(0, 3);
								tv_edit_constellation.setText(constellation);
								saveUserInfoTask("constellation",
										constellation);
							}
						}
					}).show();
		}
	}

	@Click
	void tv_singlechat() {
		Intent intent = new Intent(this, ShanyuActivity_.class);
		startActivity(intent);
		finish();
	}

	@Click
	void img_setting() {
		Intent intent = new Intent(this, SettingActivity_.class);
		startActivity(intent);
	}

	@Click
	void rl_name_click() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作",
					Toast.LENGTH_SHORT).show();
		} else {
			// Nicknames are capped at 12 characters by the length filter; the dialog result is
			// handled by dialogEditNameListener.
			editname = new EditText(mContext);
			editname.setSingleLine(true);
			editname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
			Dialog dialog = DialogFactory.createEditNameDialog(this,
					R.string.set_nickname, editname, R.string.ok,
					R.string.cancel, dialogEditNameListener);
			dialog.show();
			// Forces the soft keyboard open so the user can type without tapping the field first.
			imm.showSoftInput(editname, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	private void initAvatar() {
		// Rebinds the view by id and loads the head image for Globals.userId asynchronously; the
		// avatar changes only when loading completes, so a failed load keeps the layout's image.
		img_avatar = (RoundCornerAvatar) findViewById(R.id.img_avatar);

		String url = Consts.getUserHead(Globals.userId);
		Log.d("upLoadd", url + " Setting: = ");
		ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				img_avatar.setImageBitmap(loadedImage);
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	private void getSexMsg() {
		// Only the value 1 shows 男; any other value, including 0 or unset, shows 女.
		if (1 == Globals.sex) {
			tv_edit_sex.setText("男");
		} else {
			tv_edit_sex.setText("女");
		}
	}

	@Click
	void btn_back() {
		finish();
	}

	// Not bound by @Click; it reads the edited values back from the labels and only toasts,
	// sending nothing to the server.
	void btn_next() {
		username = edit_name.getText().toString();
		String birth = tv_edit_birth.getText().toString();
		// Expects the label to end in 岁, e.g. "21岁" gives 21; with 未知, indexOf returns -1 and
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		age = Integer.parseInt(birth.substring(0, birth.indexOf("岁")));
		city = tv_edit_city.getText().toString();
		if (isNotNull(localname) && localname.equals(username)
				&& localage == age && isNotNull(localcity)
				&& localcity.equals(city)) {
			toastStr("你还没有更改信息");
		} else {
			if (!isNotNull(username) || age == 0 || !isNotNull(city)) {
				toastStr("请设置你的个人信息");
			}
		}
	}

	@Click
	void img_avatar() {
		Dialog dialog = DialogFactory.createDialog(this, R.array.select_pic,
				selectListener);
		if (dialog != null) {
			dialog.show();
		}
	}

	@Click
	void rl_age_click() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作",
					Toast.LENGTH_SHORT).show();
		} else {
			DialogFactory.createAgeSelectDialog(this,
					R.array.ages, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sends only the digits before 岁, e.g. the entry "25岁" sends "25",
							// which handler later turns into Globals.age with parseInt.
							String[] ages = getResources().getStringArray(
									R.array.ages);
							if (ages[which] != null) {
								tv_edit_birth.setText(ages[which]);
								String birth = tv_edit_birth.getText()
										.toString();
								saveUserInfoTask(
										"age",
										birth.substring(0,
												birth.indexOf("岁")));
							}
						}
					}).show();
		}
	}

	@Click
	void rl_city_click() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, CityList.class);
			// The "from" extra tells CityList which field is being chosen; the choice returns as a
			// broadcast whose "to" extra GetSelectCityBroadcast inspects.
			intent.putExtra("from", "city");
			startActivityForResult(intent, REQUEST_SELECT_CITY);
		}
	}

	@Click
	void rl_hometown_click() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, CityList.class);
			intent.putExtra("from", "home");
			startActivityForResult(intent, REQUEST_SELECT_CITY);
		}
	}

	@Click
	void rl_sign_click() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作",
					Toast.LENGTH_SHORT).show();
		} else {
			editname = new EditText(mContext);
			// This dialog allows 30 characters and is not single-line, unlike the name, job and
			// education dialogs.
			editname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
			Dialog dialog = DialogFactory.createEditNameDialog(this,
					R.string.set_sign, editname, R.string.ok, R.string.cancel,
					dialogSignListener);
			dialog.show();
			imm.showSoftInput(editname, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	@Click
	void rl_job_click() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作",
					Toast.LENGTH_SHORT).show();
		} else {
			editname = new EditText(mContext);
			editname.setSingleLine(true);
			editname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
			Dialog dialog = DialogFactory.createEditNameDialog(this,
					R.string.set_job, editname, R.string.ok, R.string.cancel,
					dialogJobListener);
			dialog.show();
			imm.showSoftInput(editname, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	@Click
	void rl_education_click() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作",
					Toast.LENGTH_SHORT).show();
		} else {
			editname = new EditText(mContext);
			editname.setSingleLine(true);
			editname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
			Dialog dialog = DialogFactory.createEditNameDialog(this,
					R.string.set_education, editname, R.string.ok,
					R.string.cancel, dialogEducationListener);
			dialog.show();
			imm.showSoftInput(editname, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	@Background
	void rebirth() {
		try {
			ApiImpl.loginByDeviceId();
			UIrebirth();
			SingleChatService.intent().doDisconnect().start();
			SingleChatService.intent().initXMPP().start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@UiThread
	void UIrebirth() {
		send_progress_bar.setVisibility(View.GONE);
		getSexMsg();
		img_avatar.setImageResource(R.drawable.default_round_avatar);
		edit_name.setText(Globals.nickname);
		// Fixed placeholder values here, not read from Globals.
		tv_edit_birth.setText("21岁");
		tv_edit_city.setText("城市");

	}

	@Background
	void saveUserInfoTask(String key, String value) {
		try {
			String str = "&str={" + key + ":" + JSONObject.quote(value) + "}";
			String result = HttpUtil.post("user/update.json", str);
			Message msg = new Message();
			Bundle bdl = new Bundle();
			bdl.putString("result", result);
			bdl.putString("key", key);
			bdl.putString("value", value);
			msg.what = 0;
			msg.setData(bdl);
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			toastStr("保存出错" + e.getMessage());
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			switch (msg.what) {
			case 0:
				try {

					// A null or non-JSON reply throws here and is caught below, so the user sees
					// no toast.
					JSONObject jsonObj = new JSONObject(result);
					// Only state 0 updates Globals; the key picks the field, with "maskName"
					// mapping to the nickname, and an unknown key skips straight to
					// Globals.save().
					if (jsonObj.getInt("state") == 0) {
						String getKey = msg.getData().getString("key");
						String getValue = msg.getData().getString("value");
						if ("city".equals(getKey)) {
							Globals.city = getValue;
						} else if ("hometown".equals(getKey)) {
							Globals.hometown = getValue;
						} else if ("maskName".equals(getKey)) {
							Globals.nickname = getValue;
						} else if ("age".equals(getKey)) {
							Globals.age = Integer.parseInt(getValue);
						} else if ("job".equals(getKey)) {
							Globals.job = getValue;
						} else if ("education".equals(getKey)) {
							Globals.education = getValue;
						} else if ("signature".equals(getKey)) {
							Globals.signature = getValue;
						} else if ("constellation".equals(getKey)) {

							Globals.constellation = getValue;
						} 
						 Globals.save();
						toastStr("保存成功");
					} else {
						toastStr("保存出错" + jsonObj.getString("description"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				toastStr("上传头像成功");
				break;
			default:
				break;

			}
		}
	};

	DialogInterface.OnClickListener dialogEditNameListener = new DialogInterface.OnClickListener() {
		@SuppressLint("NewApi")
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// The save branch runs only for BUTTON_NEGATIVE; any other button goes straight to
			// hiding the keyboard and dismissing.
			case DialogInterface.BUTTON_NEGATIVE:// 点击OK按钮保存 name
				String editStr = editname.getText().toString();
				if (isNotNull(editStr)) {
					edit_name.setText(editname.getText().toString());
					saveUserInfoTask("maskName", editStr);
				} else {
					toastStr("你还没有设置昵称");
				}
				break;
			default:
				break;
			}
			// The keyboard was forced open when the dialog appeared, so it is hidden explicitly
			// before dismissing.
			imm.hideSoftInputFromWindow(editname.getWindowToken(), 0);
			dialog.dismiss();
		}
	};


	DialogInterface.OnClickListener dialogSignListener = new DialogInterface.OnClickListener() {
		@SuppressLint("NewApi")
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:// 点击OK按钮保存签名
				String editStr = editname.getText().toString();
				if (isNotNull(editStr)) {
					// Example: a 28-character signature passes the dialog's 30-character filter
					// but fails this check and is not saved.
					if (editStr.length() <= SIGN_LENTH) {
						tv_edit_sign_describe.setText(editStr);
						saveUserInfoTask("signature", editStr);
					} else {
						toastStr("个人签名过长！不要大于30个字符");
					}
				} else {
					toastStr("你还没有设置签名");
				}
				break;
			default:
				break;
			}
			imm.hideSoftInputFromWindow(editname.getWindowToken(), 0);
			dialog.dismiss();
		}
	};
	DialogInterface.OnClickListener dialogJobListener = new DialogInterface.OnClickListener() {
		@SuppressLint("NewApi")
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:// 点击OK按钮保存职业
				String editStr = editname.getText().toString();
				if (isNotNull(editStr)) {
					tv_edit_job.setText(editname.getText().toString());
					saveUserInfoTask("job", editStr);
				} else {
					toastStr("你还没有设置职业");
				}
				break;
			default:
				break;
			}
			imm.hideSoftInputFromWindow(editname.getWindowToken(), 0);
			dialog.dismiss();
		}
	};
	DialogInterface.OnClickListener dialogEducationListener = new DialogInterface.OnClickListener() {
		@SuppressLint("NewApi")
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:// 点击OK按钮保存学历
				String editStr = editname.getText().toString();
				if (isNotNull(editStr)) {
					tv_edit_education.setText(editname.getText().toString());
					saveUserInfoTask("education", editStr);
				} else {
					toastStr("你还没有设置学历");
				}
				break;
			default:
				break;
			}
			imm.hideSoftInputFromWindow(editname.getWindowToken(), 0);
			dialog.dismiss();
		}
	};

	@Background
	void upLoadUserAvatarTask(File avatar) {
		try {
			String url = "upload/updateUserImage.jspx";
			String params = "file";
			// A null status would throw while unboxing in the comparison below and be caught,
			// skipping the display and cache update.
			Integer reponse = HttpUtil.uploadByHttpClient(url, params, avatar);
			if (reponse == HttpStatus.SC_OK) {
				toastStr("上传成功");

			} else {
				toastStr("上传失败");

			}
			updateAvatar(avatar);
			File cacheFile = ImageLoader.getInstance().getDiscCache()
					.get(Consts.getUserHead(Globals.userId));
			// An existing cache file is deleted before the copy; otherwise its parent directories
			// are created so the copy has somewhere to write.
			if (cacheFile.exists()) {
				cacheFile.delete();
			} else {
				cacheFile.getParentFile().mkdirs();
			}
			FilesCopy.copyFile(avatar.getAbsolutePath(),
					cacheFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@UiThread
	public void updateAvatar(File avatar) {
		ImageLoader.getInstance().displayImage("file://" + avatar.getAbsolutePath(), img_avatar);
	}

	DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				Intent intent = null;
				// Recorded before launching the camera so afterViews can crop the capture if this
				// screen is set up again before the result arrives.
				Datas.userAvatarCamera = file;
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				MeActivity.this.startActivityForResult(intent,
						FLAG_IMG_CAPTURE);
				break;
			// Asks the gallery for a square 100×100 crop written to sdtemppic, so no separate crop
			// step is needed for this path.
			case 1:
				// 这里跳至本地图库
				Intent itent = new Intent(Intent.ACTION_PICK);
				itent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
						"image/*");
				itent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(sdtemppic));
				itent.putExtra("crop", "true");
				// aspectX,aspectY是宽高的比例
				itent.putExtra("aspectX", 1);// 裁剪框比例
				itent.putExtra("aspectY", 1);
				// outputX,outputY是剪裁图片的宽高
				itent.putExtra("outputX", 100);
				itent.putExtra("outputY", 100);
				MeActivity.this.startActivityForResult(itent,
						FLAG_IMG_SDCARD_TEMP);
				break;
			default:
				break;
			}
		}
	};

	// True when afterViews has already started a crop for a leftover capture.
	boolean onCropImage = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results do nothing; after a cancelled camera capture Datas.userAvatarCamera
		// stays set, so afterViews will crop that file if it exists.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FLAG_IMG_CAPTURE: // 相机
				Datas.userAvatarCamera = null;
				// Skips cropping when afterViews already launched a crop for this capture.
				if (!onCropImage) {
					cropImageUri(Uri.fromFile(file));
				}
				break;
			case FLAG_IMG_CAPTURE_CROP: // 剪切裁图
				if (data != null) {
					saveCropAvatar(data);
				}
				break;
			case FLAG_IMG_SDCARD_TEMP: // 打开sdcard中的临时图片
				// Recycles the previous bitmap before decoding the new one, keeping only one in
				// memory.
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
				// 这里要注意，如果图片过大，decodeFile会内存溢出
				bmp = BitmapFactory.decodeFile(sdtemppic.getAbsolutePath());
				img_avatar.setImageBitmap(bmp);
				upLoadUserAvatarTask(sdtemppic);
				// The path is saved after the upload starts; upLoadUserAvatarTask runs in the
				// background, so the call returns at once.
				prf.savePreference("PREFS_USER_AVATAR",
						sdtemppic.getAbsolutePath());
				break;
			default:
				break;
			}
		}
	}

	/*
	 * 根据URI值裁减图片，结果获取Bitmap只能得到100*100的图片
	 */
	private void cropImageUri(Uri uri) {
		if (uri != null) {
			// With return-data set, the crop activity puts the result bitmap in the "data" extra
			// that saveCropAvatar reads; the output is 100×100 because the bitmap travels inside
			// the result intent.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", true);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, FLAG_IMG_CAPTURE_CROP);
		}
	}

	@SuppressWarnings("deprecation")
	private void saveCropAvatar(Intent data) {
		if (data != null) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			// Any earlier bitmap was recycled just above, and img_avatar is given this new one
			// before any later recycle.
			bmp = data.getExtras().getParcelable("data");
			if (bmp != null) {
				img_avatar.setImageBitmap(bmp);
				// Each crop gets a new time-based file name, so an older cropped file is never
				// overwritten.
				File avatarFile = ShanyuApplication
						.getCacheFile(TimeUtil.getFileName()
								+ "cropped_avatar.jpg");
				try {
					FileOutputStream opts = new FileOutputStream(avatarFile);
					// Quality 100 writes the 100×100 crop as JPEG; the data is written before the
					// upload starts and the stream closes afterwards.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, opts);
					prf.savePreference("PREFS_USER_AVATAR",
							avatarFile.getAbsolutePath());
					upLoadUserAvatarTask(avatarFile);
					opts.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				toastStr("获得剪裁后的Bmp戳错了");
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the last avatar bitmap and undoes both registrations made in afterViews before
		// the superclass tears down.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
		unregisterReceiver(broadcast);
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	GetSelectCityBroadcast broadcast = new GetSelectCityBroadcast();

	private class GetSelectCityBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (action == null || action.length() <= 0)
				return;
			if ("com.ixvera.setting.city".equals(action)) {
				if (data.getStringExtra("to").endsWith("city")) {
					tv_edit_city.setText(data.getStringExtra("city"));
					saveUserInfoTask("city", data.getStringExtra("city"));
				} else {
					tv_edit_hometown.setText(data.getStringExtra("city"));
					saveUserInfoTask("hometown", data.getStringExtra("city"));
				}
			}
		}
	}
}
