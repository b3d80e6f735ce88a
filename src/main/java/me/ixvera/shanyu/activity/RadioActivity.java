/*
 * Shows a user's voice profile through AndroidAnnotations wiring. After injection, initUserInfo
 * loads the Contact in the background, marks the like icon if alwaysOL is 1 and stamps modifyDate.
 * After views are bound, initView picks a placeholder cover, starts the background audio fetch and
 * loads the avatar. The fetch sets the like count and then either plays the audio or reveals the
 * controls. The cover then fades out to expose the like button, the count and a clickable avatar.
 * isPaly records whether btn_voice_play still needs calling on pause or destroy.
 */
package me.ixvera.shanyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.Map;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.shanyu.R;
import me.ixvera.shanyu.interfaces.PlayEndListener;
import me.ixvera.shanyu.util.HttpClientHelper;
import me.ixvera.shanyu.util.JsonHelper;
import me.ixvera.shanyu.view.PlayVoiceView;
import me.ixvera.shanyu.view.PlayVoiceView_;
import me.ixvera.shanyu.view.RoundCornerAvatar;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_radio)
public class RadioActivity extends Activity implements PlayEndListener {
	private static final String TAG = "RadioActivity";
	@ViewById
	RelativeLayout fuction;
	@ViewById
	RoundCornerAvatar img_avatar;
	@ViewById(R.id.img_avatar_cover)
	ImageView rl_theme_cover;
	@ViewById
	TextView follow_count;
	@ViewById
	ImageView follow;
	@Extra
	String sex;
	@Extra
	String haveRadio;

	/**
	 * Holds the like count; it is overwritten by the server's userUp value and incremented after a
	 * successful like.
	 */
	private int upNum = 0;
	Contact contact;
	@ViewById
	PlayVoiceView playvoiceview;

	@Extra
	String userId;
	/**
	 * Stays true while playback is assumed active. It is cleared when playback ends or after
	 * onPause calls btn_voice_play, so onDestroy does not call it a second time.
	 */
	private boolean isPaly = true;

	private String audioStr;

	@AfterViews
	protected void initView() {
		// The avatar stays unclickable until the cover fade finishes.
		img_avatar.setClickable(false);
		if (playvoiceview == null) {
			playvoiceview = (PlayVoiceView_) findViewById(R.id.playvoiceview);
		}
		ShanyuActivity_.updateShow = true;
		// Unless haveRadio is "1", the cover fades at once; otherwise it waits for the audio
		// result or for playback to end.
		if (haveRadio != null && haveRadio.equals("1")) {
			Log.i(TAG, "token=***");
		} else {
			showFriends(false);
		}
		setAudioStr();
		// Cover placeholder: the user's own profile uses me_head, sex "1" uses man_head, and
		// anything else uses woman_head.
		if (Globals.userId.equals(userId)) {
			if (haveRadio != null && haveRadio.equals("1")) {
				rl_theme_cover.setImageResource(R.drawable.me_head);
			} else {
				rl_theme_cover.setImageResource(R.drawable.me_head);
			}
		} else {
			if (sex != null && sex.equals("1")) {
				if (haveRadio != null && haveRadio.equals("1")) {
					rl_theme_cover.setImageResource(R.drawable.man_head);
				} else {
					rl_theme_cover.setImageResource(R.drawable.man_head);
				}
			} else {
				if (haveRadio != null && haveRadio.equals("1")) {
					rl_theme_cover.setImageResource(R.drawable.woman_head);
				} else {
					rl_theme_cover.setImageResource(R.drawable.woman_head);
				}
			}
		}
		String url = Consts.getUserHead(userId);
		ImageLoader.getInstance().loadImage(url,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						img_avatar.setImageBitmap(loadedImage);
					}
				});
	}

	@Click
	void dialog_back() {
		finish();
	}

	/**
	 * Runs in the background right after injection, so the contact loads off the UI thread; upOk
	 * switches back to the UI thread to change the icon.
	 */
	@AfterInject
	@Background
	public void initUserInfo() {
		contact = Contact.findByUserId(userId);
		if (contact.alwaysOL == 1) {
			upOk();
		}
		contact.modifyDate = System.currentTimeMillis();
		contact.update();
	}

	@UiThread
	public void showFriends(boolean hind) {
		// A one-second fade from opaque to transparent; the listener then sets the cover GONE and
		// reveals the like controls.
		AlphaAnimation aa=new AlphaAnimation(1f, 0);
		aa.setDuration(1000);
		rl_theme_cover.startAnimation(aa);
		aa.setAnimationListener(getAnimationListener());
		fuction.setVisibility(View.VISIBLE);
		if (userId.equals(Globals.userId)) {
		} else {
		}
		// The argument is true only when no audio exists, so the player is hidden.
		if (hind) {
			playvoiceview.setVisibility(View.GONE);
		}
	}

	@Background
	@Click
	void follow() {
		// Posts only when the user is not yet liked, then sets alwaysOL to 1 so a second tap sends
		// nothing. If the post fails, the error is ignored and alwaysOL stays 0.
		if (contact.alwaysOL == 0) {
			try {
				String jsonStr = HttpUtil.post("shanyou/upUser.json", "userId="
						+ userId, true);
				Log.i(TAG, jsonStr);
				contact.alwaysOL = 1;
				contact.update();
				upOk();
				// Increments the count and pushes it to the label on the UI thread.
				upNum++;
				updateUpNum(upNum);
			} catch (Exception e) {
			}
		}
	}

	@UiThread
	void upOk() {
		follow.setImageResource(R.drawable.good_after);
	}

	@Click
	void img_avatar() {
		// Opens the profile screen for other users and the personal screen for the current user.
		if (!userId.equals(Globals.userId)) {
			Intent intent = new Intent(RadioActivity.this,
					UserinfoActivity_.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, MeActivity_.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		// Calls btn_voice_play only when audio exists and playback is still flagged, then clears
		// the flag.
		if (isPaly && audioStr != null) {
			playvoiceview.btn_voice_play();
			isPaly = false;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (isPaly && audioStr != null) {
			playvoiceview.btn_voice_play();
		}
		super.onDestroy();
	}

	@Background
	void setAudioStr() {
		// The request carries the user id and the session token.
		String jsonStr = HttpClientHelper.loadTextFromURL("http://api.chatapp.example/mask/shanyou/getUserAudioByUserId.json?userId="
				+ userId + "&token=" + Globals.token);
		Log.i(TAG, jsonStr);
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			// userUp sets the like count; a JSON error skips it, but audio parsing continues.
			int upNum = json.getInt("userUp");
			updateUpNum(upNum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Map<String, Object> map = JsonHelper.jsonStringToMap(jsonStr,
				new String[] { "audio" }, "audio");
		if (map.get("audio") != null && !map.get("audio").toString().equals("")) {
			// Any query string is dropped, so "a/v.amr?x=1" becomes "a/v.amr".
			audioStr = map.get("audio").toString().split("[?]")[0];
			playvoiceview.setAudioStr(audioStr);
			// Playback starts automatically, and onPlayEnd later reveals the controls.
			playvoiceview.btn_voice_play();
		} else {
			// With no audio, the cover fades and the player is hidden.
			showFriends(true);
		}
	}

	@UiThread
	void updateUpNum(int num) {
		follow_count.setText(num + "");
		// Stores num so that a later like increments from the displayed value.
		upNum = num;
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
				// The end of the fade swaps the cover for the like button and count and enables
				// the avatar click.
				rl_theme_cover.setVisibility(View.GONE);
				follow.setVisibility(View.VISIBLE);
				follow_count.setVisibility(View.VISIBLE);
				img_avatar.setClickable(true);
			}
		};
	}

	@Override
	public void onPlayEnd() {
		isPaly = false;
		showFriends(false);
	}
}
