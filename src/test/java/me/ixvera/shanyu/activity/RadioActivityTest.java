/*
 * Drives RadioActivity_ under Robolectric against the API and the VoiceTest.Speaker shadow, whose
 * frames list records what playback wrote and whose held latch the tests count down to let
 * playback go on past its first frame. setUp makes the owner's intro by recording through
 * SoundUtil, uploading it and saving it with one like, then signs in a second user and opens the
 * screen for the owner. Each test then releases or withholds the latch to check the like count,
 * playback to the end, the avatar link, following, and that leaving the page stops playback.
 */
package me.ixvera.shanyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.SoundUtil;
import me.ixvera.chatbase.utils.VoiceTest;
import me.ixvera.shanyu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** The voice page of another user: their intro and like count from the API stand-in, playing, following. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Speaker.class)
public class RadioActivityTest {

	String owner;
	/**
	 * Number of 160-sample frames in the intro, from the samples the mic shadow handed the
	 * recorder; for example 3200 samples give 20 frames, and integer division drops a trailing
	 * partial frame. Playback checks compare Speaker.frames against it.
	 */
	int introFrames;
	ActivityController<RadioActivity_> controller;
	RadioActivity_ screen;

	/** The owner records and saves a voice intro and gets one like; then another user signs in. */
	@Before
	public void setUp() throws Exception {
		Screens.setNetwork(true);
		owner = Screens.login("radio");
		VoiceTest.Tone tone = VoiceTest.mic();
		SoundUtil rec = new SoundUtil(RuntimeEnvironment.getApplication(), false, BaseApplication.getCacheFile().getAbsolutePath());
		// The sleeps give the recorder time to take samples and then to finish after stopRecording
		// before its output file is moved.
		rec.startRecording(null);
		Thread.sleep(400);
		rec.stopRecording();
		Thread.sleep(300);
		introFrames = tone.samples.get() / 160;
		File intro = new File(BaseApplication.getCacheFile(), owner + ".spx");
		// renameTo returns false when output1.spx is missing, so a recording that wrote nothing
		// fails here rather than at the upload.
		assertTrue(new File(BaseApplication.getCacheFile(), "output1.spx").renameTo(intro));
		String url = HttpUtil.upload(intro, null, 0, 0);
		// The URL gets ?time=0 and is URL-encoded because it goes inside a form body, where an
		// unencoded '?' or '&' would split the parameters.
		HttpUtil.post("shanyou/saveUserAudio.json", "userId=" + owner + "&audioUrl=" + URLEncoder.encode(url + "?time=0", "utf-8"));
		// One upUser call gives the owner the single like that the tests wait for as the count
		// "1".
		HttpUtil.post("shanyou/upUser.json", "userId=" + owner);
		// Signing in again replaces Globals with the listener, so the screen is viewed by someone
		// other than the owner, whose id stays in the field.
		Screens.login("listener");
		// Reset before the screen opens, so only this screen's playback is counted and each test
		// gets a fresh latch that holds playback until it counts down.
		VoiceTest.Speaker.frames.clear();
		VoiceTest.Speaker.held = new CountDownLatch(1);
		// The extras match what the main grid passes for a man with a voice (haveRadio "1", sex
		// "1"). setup() runs the lifecycle through resume, so loading and playback start at once.
		controller = Robolectric.buildActivity(RadioActivity_.class, RadioActivity_.intent(RuntimeEnvironment.getApplication())
				.userId(owner).haveRadio("1").sex("1").get()).setup();
		screen = controller.get();
	}

	@After
	public void tearDown() {
		// Removes the audio source the mic shadow installed, so the next test's recorder does not
		// read this one's tone.
		ShadowAudioRecord.clearSource();
	}

	String count() {
		return ((TextView) screen.findViewById(R.id.follow_count)).getText().toString();
	}

	/** Waits for the intro to be played to its end, then for the controls to come up. */
	void playedThrough() throws Exception {
		VoiceTest.Speaker.held.countDown();
		// The count must equal introFrames exactly, so playback that drops or adds a frame fails
		// here. Idling the main looper for two seconds afterwards lets delayed UI posts run before
		// the visibility checks.
		Screens.await("the intro played", () -> VoiceTest.Speaker.frames.size() == introFrames);
		Screens.await("the controls", () -> screen.findViewById(R.id.fuction).getVisibility() == View.VISIBLE);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.follow).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.img_avatar_cover).getVisibility());
	}

	@Test
	public void showsTheLikeCountPlaysTheIntroAndTheAvatarOpensTheProfile() throws Exception {
		// Waiting on the count first makes sure the profile load is done before playback is
		// released.
		Screens.await("the like count", () -> count().equals("1"));
		playedThrough();
		screen.findViewById(R.id.img_avatar).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserinfoActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(owner, next.getStringExtra("userId"));
	}

	@Test
	public void leavingThePageStopsTheIntroForGood() throws Exception {
		Screens.await("the intro plays", () -> VoiceTest.Speaker.frames.size() == 1);
		// The screen is torn down while playback is held after its first frame; releasing the
		// latch afterwards and sleeping a second would show a second frame if any player were
		// still running.
		controller.pause().stop().destroy();
		VoiceTest.Speaker.held.countDown();
		Thread.sleep(1000);
		assertEquals("stopped on pause, not started again on destroy", 1, VoiceTest.Speaker.frames.size());
	}

	@Test
	public void followAddsALike() throws Exception {
		Screens.await("the like count", () -> count().equals("1"));
		playedThrough();
		screen.findViewById(R.id.follow).performClick();
		Screens.await("one more like", () -> count().equals("2"));
		ImageView follow = (ImageView) screen.findViewById(R.id.follow);
		assertEquals(R.drawable.good_after, shadowOf(follow.getDrawable()).getCreatedFromResId());
		// The like must be stored by the API too, not only shown: userUp goes from 1 to 2.
		assertEquals(2, new JSONObject(HttpUtil.post("shanyou/getUserAudioByUserId.json", "userId=" + owner)).getInt("userUp"));
	}
}
