/*
 * Drives SplashActivity_ through its start paths under Robolectric. These are the first fade and
 * guide pager, a saved user going straight home, the "quit" extra reopening the last guide page,
 * and QQ sign-in with and without a network. Globals is static and shared, so the Before method
 * clears the user and turns the network on before each test. setNetwork changes the shadow
 * ConnectivityManager of BaseApplication's context. waitForStartedActivity polls the main looper
 * while background threads finish the sign-in. A separate test checks that any Timer thread
 * started by ShanyuService ends after the service is destroyed.
 */
package me.ixvera.shanyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.time.Duration;
import java.util.Set;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;
import me.ixvera.shanyu.activity.MeActivity_;
import me.ixvera.shanyu.activity.ShanyuActivity_;
import me.ixvera.shanyu.activity.SplashActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The start of the app: the guide pages, the QQ sign-in, a saved user, the start after logout. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void noSavedUser() {
		Globals.userId = null;
		Globals.nickname = null;
		setNetwork(true);
	}

	@Test
	public void firstStartFadesInTheSplashThenShowsTheFiveGuidePages() {
		// Frames wait for the clock, so the fade is seen running.
		ShadowChoreographer.setPaused(true);
		Activity splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
		View photo = splash.findViewById(R.id.iv_photo);
		ViewPager pager = (ViewPager) splash.findViewById(R.id.viewPager);
		assertEquals(View.VISIBLE, photo.getVisibility());
		// The photo's fade animation lasts 2000 ms, which the frame loop below must outlast.
		assertEquals(2000, photo.getAnimation().getDuration());
		assertEquals(View.GONE, pager.getVisibility());

		// 150 steps of 17 ms advance the clock 2550 ms, past the 2000 ms fade. This lets the
		// animation end, so the photo is hidden and the pager shown.
		for (int frame = 0; frame < 150; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
		}
		assertEquals(View.GONE, photo.getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(5, pager.getAdapter().getCount());
		// The sign-in button is not in the view tree yet, because the pager has not built the
		// fifth page.
		assertNull(splash.findViewById(R.id.loging_enter));
		pager.setCurrentItem(4);
		// Idling runs the pending layout, so the pager builds page index 4 and the button becomes
		// findable.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("the QQ button is on the last page", splash.findViewById(R.id.loging_enter));
	}

	@Test
	public void qqSignInLogsInToTheApiAndOpensMeActivityAsFirstLogin() throws Exception {
		// The "quit" extra opens the last guide page directly, so the button is there without
		// waiting for the fade.
		Activity splash = Robolectric.buildActivity(SplashActivity_.class, quit()).setup().get();
		splash.findViewById(R.id.loging_enter).performClick();

		// Up to 30 seconds are allowed because the sign-in crosses background threads and an HTTP
		// call before any screen starts.
		Intent next = waitForStartedActivity(splash, 30000);
		assertNotNull("no screen opened after the sign-in", next);
		assertEquals(MeActivity_.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFirstLogin", false));
		assertTrue(splash.isFinishing());
		// The QQ answer was saved, and its openid was the token the API stand-in signed in.
		SharedPreferences login = splash.getSharedPreferences("login.data", Context.MODE_PRIVATE);
		assertEquals(Globals.qqToken, login.getString("openid", null));
		assertTrue(login.getLong("expires_in", 0) > 0);
		// The user id comes from the API's sign-in answer, so an empty or missing id means the
		// login step failed.
		assertTrue("no user id from the API", Globals.userId != null && Globals.userId.length() > 0);
		assertNotNull(Globals.password);
		// No QQ profile can be had here, so the gender is not "男".
		assertEquals(2, Globals.sex);
	}

	@Test
	public void savedUserGoesStraightToTheHomeScreen() {
		Globals.userId = "1001";
		// A saved userId makes setup start ShanyuActivity_ and finish the splash with no user
		// action.
		Activity splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ShanyuActivity_.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void startAfterLogoutOpensTheLastGuidePageWithoutTheSplash() {
		Globals.userId = "1001";
		// Although a user id is saved, the "quit" extra wins: the pager shows at item 4, the photo
		// stays hidden and nothing is started.
		Activity splash = Robolectric.buildActivity(SplashActivity_.class, quit()).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.viewPager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(4, pager.getCurrentItem());
		assertEquals(View.GONE, splash.findViewById(R.id.iv_photo).getVisibility());
		assertNotNull(splash.findViewById(R.id.loging_enter));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void signInWithoutNetworkOnlyToasts() throws Exception {
		setNetwork(false);
		Activity splash = Robolectric.buildActivity(SplashActivity_.class, quit()).setup().get();
		splash.findViewById(R.id.loging_enter).performClick();
		// One second of looper time lets any posted work run before the toast and preferences are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无网络链接"));
		SharedPreferences login = splash.getSharedPreferences("login.data", Context.MODE_PRIVATE);
		// No openid in login.data shows that the QQ login flow never got as far as saving its
		// answer.
		assertFalse("QQ login ran without network", login.contains("openid"));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void theServiceTimerEndsWithTheService() throws Exception {
		// This snapshot of live threads separates threads the service creates from ones that were
		// already running.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildService(ShanyuService.class).create().destroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" followed by a number, so only new timer
			// threads are checked.
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				// Joining for up to 5 seconds gives a cancelled timer time to finish its current
				// task before isAlive is asserted.
				t.join(5000);
				assertFalse(t.getName() + " still runs", t.isAlive());
			}
		}
	}

	private static Intent quit() {
		// Builds the intent that reopens the splash with "quit" set to true.
		return new Intent(RuntimeEnvironment.getApplication(), SplashActivity_.class).putExtra("quit", true);
	}

	/** NetUtil asks the context BaseApplication keeps. */
	private static void setNetwork(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		// Mobile and Wi-Fi are both given the same state, so whichever network type is queried
		// sees it.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/** The sign-in finishes on background threads and comes back through the main looper. */
	private static Intent waitForStartedActivity(Activity activity, long millis) throws InterruptedException {
		// The deadline uses wall-clock time, not looper time, because the background threads run
		// in real time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Idling delivers work that background threads posted back to the main looper,
			// including the startActivity call.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			// Polls every 100 ms and returns null once the deadline passes without any started
			// activity.
			Thread.sleep(100);
		}
		return null;
	}
}
