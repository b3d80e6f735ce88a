/*
 * Tests the user's own profile screen, MeActivity_. Each test signs in through Screens with the
 * network up, then open builds the activity and keeps its controller so later lifecycle steps can
 * be driven. Edits go through dialogs or CityList, wait for the save toast, then are checked in
 * three places: Globals, the visible text and the profile that Screens.profile reads back. Error
 * and offline paths only toast and leave Globals unchanged. Further tests cover the avatar upload
 * copied into ImageLoader's disc cache, the name box's length limit and the observer being removed
 * on destroy.
 */
package me.ixvera.shanyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.SettingActivity_;
import me.ixvera.shanyu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My own profile: what it shows, each kind of edit reaching Globals and the API, the avatar. */
@RunWith(RobolectricTestRunner.class)
public class MeActivityTest {

	/**
	 * Holds the value Screens.login returns. It is used as the key for Screens.profile and for the
	 * avatar's cache entry.
	 */
	String me;
	/**
	 * The controller is kept so a test can later pause, stop and destroy the same activity.
	 */
	ActivityController<MeActivity_> controller;
	MeActivity_ screen;

	@Before
	public void signIn() throws Exception {
		// The network goes up first because login and every save need a connection.
		Screens.setNetwork(true);
		me = Screens.login("me");
	}

	@Test
	public void showsMyFieldsAndTheFirstLoginOpensTheMainScreen() throws Exception {
		// A set job, a null city and an empty signature show that missing fields get placeholder
		// texts, not empty ones.
		Globals.job = "厨师";
		Globals.city = null;
		Globals.signature = "";
		open(true);
		assertEquals("女", text(R.id.tv_edit_sex));
		assertEquals("无名", text(R.id.edit_name));
		assertEquals("未知", text(R.id.tv_edit_birth));
		assertEquals("未知", text(R.id.tv_edit_city));
		assertEquals("厨师", text(R.id.tv_edit_job));
		assertEquals("暂无描述", text(R.id.tv_edit_sign_describe));
		// On first login there is no back button; the share text turns into the button that opens
		// the main screen.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_back).getVisibility());
		TextView share = (TextView) screen.findViewById(R.id.tv_share);
		assertEquals("开启闪语之旅", share.getText().toString());
		share.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShanyuActivity_.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFirstLogin", false));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void settingsIconOpensTheSettings() {
		open(false);
		screen.findViewById(R.id.img_setting).performClick();
		assertEquals(SettingActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void textEditIsSavedToTheApiAndGlobals() throws Exception {
		open(false);
		screen.findViewById(R.id.rl_job_click).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("木匠");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK sits on the negative button
		// Waits for the success toast, because the save finishes asynchronously before Globals and
		// the view are updated.
		saved();
		assertEquals("木匠", Globals.job);
		assertEquals("木匠", text(R.id.tv_edit_job));
		assertEquals("木匠", Screens.profile(me).getString("job"));
	}

	@Test
	public void ageFromTheListIsSavedToTheApiAndGlobals() throws Exception {
		open(false);
		screen.findViewById(R.id.rl_age_click).performClick();
		// The age list is expected to map item index 9 to 25 years.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
		saved();
		assertEquals(25, Globals.age);
		assertEquals("25岁", text(R.id.tv_edit_birth));
		assertEquals(25, Screens.profile(me).getInt("age"));
	}

	@Test
	public void cityPickedInCityListIsSavedToTheApiAndGlobals() throws Exception {
		open(false);
		screen.findViewById(R.id.rl_city_click).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CityList.class.getName(), pick.getComponent().getClassName());
		// CityList is built from the intent that was requested for a result. A province row is
		// tapped and then a city row, after which the list finishes.
		Activity cities = Robolectric.buildActivity(CityList.class, pick).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		tapRow(list, "广东");
		tapRow(list, "深圳");
		assertTrue(cities.isFinishing());
		saved();
		assertEquals("深圳", Globals.city);
		assertEquals("深圳", text(R.id.tv_edit_city));
		assertEquals("深圳", Screens.profile(me).getString("city"));
	}

	@Test
	public void anErrorAnswerOrNoNetworkOnlyToasts() throws Exception {
		open(false);
		// An invalid token makes the API answer with an error, and its message is appended to the
		// toast text checked below.
		Globals.token = "not-a-token";
		screen.findViewById(R.id.rl_age_click).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Screens.await("error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存出错"));
		assertEquals("保存出错缺少参数token", ShadowToast.getTextOfLatestToast());
		// Globals.age stays 0, so Globals changes only after a successful save.
		assertEquals(0, Globals.age);

		Screens.setNetwork(false);
		// Resetting clears the last recorded dialog, so the null check proves that no dialog
		// opened while offline.
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.rl_job_click).performClick();
		assertEquals("亲！请联网后再操作", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void avatarFromTheGalleryIsUploadedAndCachedForTheGrid() throws Exception {
		open(false);
		screen.findViewById(R.id.img_avatar).performClick();
		// Item 1 of the avatar dialog is the gallery choice, which starts an ACTION_PICK request
		// for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The test writes the image itself to the file named by EXTRA_OUTPUT, because no gallery
		// runs in Robolectric.
		File picked = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		img.setRGB(10, 10, 0xff0000);
		ImageIO.write(img, "jpg", picked);
		// Delivers RESULT_OK for the pick request, as if the gallery had returned, which starts
		// the upload.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
		Screens.await("upload toast", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// The cached file is looked up under Consts.getUserHead(me). An equal length shows that
		// the picked file was copied there after the upload.
		File cached = ImageLoader.getInstance().getDiscCache().get(Consts.getUserHead(me));
		Screens.await("copied into the image cache", () -> cached.isFile() && cached.length() == picked.length());
	}

	@Test
	public void nameBoxLimitsTheLengthNotTheWidth() {
		open(false);
		screen.findViewById(R.id.rl_name_click).performClick();
		EditText box = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Fifteen characters are typed and only 12 remain, so the box caps the text length while
		// its width stays unbounded.
		box.setText("一二三四五六七八九十一二三四五");
		assertEquals(12, box.length());
		assertEquals(Integer.MAX_VALUE, box.getMaxWidth());
	}

	@Test
	public void closingTheScreenUnregistersItsObserver() {
		open(false);
		Uri uri = Uri.parse(BaseApplication.PROVIDER_PREFIX + "DataKeyVal");
		// While the screen is open, exactly one observer watches the DataKeyVal URI under
		// PROVIDER_PREFIX.
		assertEquals(1, shadowOf(screen.getContentResolver()).getContentObservers(uri).size());
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(screen.getContentResolver()).getContentObservers(uri).size());
	}

	void open(boolean firstLogin) {
		// The isFirstLogin extra chooses between the first-login layout and the normal one.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MeActivity_.class).putExtra("isFirstLogin", firstLogin);
		controller = Robolectric.buildActivity(MeActivity_.class, i).setup();
		screen = controller.get();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void saved() throws Exception {
		Screens.await("saved", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	static void tapRow(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched with equals against the adapter item, so the items must be the
			// label strings themselves.
			if (label.equals(list.getAdapter().getItem(i))) {
				// A row view is built from the adapter so the click carries a real view; position
				// and id are both i.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				// Idling runs the work the click posted, such as opening the next level or
				// finishing the list.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		// A missing label fails the test instead of silently tapping nothing.
		throw new AssertionError("no row " + label);
	}
}
