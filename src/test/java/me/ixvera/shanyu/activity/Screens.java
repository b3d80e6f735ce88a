/*
 * Shared helpers for the screen tests. login and profile go through HttpUtil to the API, and login
 * leaves the signed-in user in Globals. await pumps the main looper until a condition holds.
 * runService hands the SingleChatService_ intents that Robolectric recorded to a real service
 * instance. setNetwork marks mobile and Wi-Fi both up or both down; tests call it first, since the
 * app's network check reads that state.
 */
package me.ixvera.shanyu.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.Callable;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.service.SingleChatService_;
import me.ixvera.chatbase.utils.HttpUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the screen tests share: users made through the API stand-in's login, waiting, the network. */
final class Screens {

	/** Signs a new user in through the app's own QQ login (ApiImpl.loginByQQ); Globals then hold it. */
	static String login(String tag) throws Exception {
		// Clearing userId and token first makes the null check below fail if loginByQQ sets no
		// user. The nanoTime suffix gives every call a new qqToken.
		Globals.userId = null;
		Globals.token = null;
		Globals.qqToken = tag + System.nanoTime();
		ApiImpl.loginByQQ();
		if (Globals.userId == null) throw new AssertionError("login failed for " + tag);
		return Globals.userId;
	}

	/** The stand-in's profile of a user, as user/getUser.json gives it. */
	static JSONObject profile(String userId) throws Exception {
		String rs = HttpUtil.post("user/getUser.json", "userId=" + userId + "&md=0");
		// Takes the first entry of the users array; an empty array throws a JSONException.
		return new JSONObject(rs).getJSONArray("users").getJSONObject(0);
	}

	/** Runs the main looper until the condition holds (background work comes back through it). */
	static void await(String what, Callable<Boolean> done) throws Exception {
		// Gives up after 20 s and polls every 20 ms. The looper is idled before each check, so
		// results that background threads post reach the views first.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (done.call()) return;
			} catch (RuntimeException e) {
				// the screen's list is being refilled on a background thread: look again
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out: " + what);
	}

	/** Runs the SingleChatService_ intents with this action that the app started (Robolectric only records them). */
	static int runService(String action) {
		int n = 0;
		Intent i;
		// Drains every recorded started service, so intents with other actions or targets are
		// dropped rather than left for a later call. The count it returns is what awaits use as
		// their condition.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (action.equals(i.getAction()) && i.getComponent().getClassName().equals(SingleChatService_.class.getName())) {
				// handleIntent runs the service's work on this thread, so that work is done when
				// the call returns.
				Robolectric.buildIntentService(SingleChatService_.class, i).create().handleIntent();
				n++;
			}
		}
		return n;
	}

	/** NetUtil asks the context BaseApplication keeps. */
	static void setNetwork(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		// Both types get the same state, so code that asks about either one sees the network as
		// set.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
		}
	}
}
