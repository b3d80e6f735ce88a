/*
 * Opens ShanyuActivity_ against the API and the app's local database. It checks the grid's order,
 * cell covers, taps, long-press delete, refresh, and incoming messages, plus the path a location
 * takes to the API. world() clears the Contact and Msg tables, makes three server users through
 * newUser without touching Globals, then signs me in with Screens.login and stores contact
 * locally. open() waits until the server users are listed and clears started activities, so next()
 * sees only what a tap starts; ids(), cell() and cover() read the grid through its adapter.
 */
package me.ixvera.shanyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.ContactDAO;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.NewMsgEvent;
import me.ixvera.chatbase.service.LocationService;
import me.ixvera.chatbase.service.SingleChatService_;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.shanyu.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen: the grid of me, my contacts and the other users, and what its cells lead to. */
@RunWith(RobolectricTestRunner.class)
public class ShanyuActivityTest {

	String contact, man, woman, me;
	ShanyuActivity_ screen;
	GridView grid;

	/** Three other users (contact; a man with a voice; a woman, who signed in last), then me; contact is local. */
	@Before
	public void world() throws Exception {
		Screens.setNetwork(true);
		DataUtils.exec("delete from Contact"); // the phone's database outlives a test here
		DataUtils.exec("delete from Msg");
		contact = newUser("c").getString("id");
		JSONObject m = newUser("m");
		man = m.getString("id");
		// Setting the man's sex to 1 and saving a voice for him gives him the man_head_v cover and
		// the haveRadio and sex extras that the tap test expects.
		HttpUtil.post("user/update.json", "&str={sex:\"1\"}&token=" + m.getString("token"), false);
		HttpUtil.post("shanyou/saveUserAudio.json", "userId=" + man + "&audioUrl=http://127.0.0.1:18080/v.spx", false);
		// The woman signs in after the man and is listed before him among server users, so that
		// part of the grid runs newest first.
		woman = newUser("w").getString("id");
		me = Screens.login("me");
		Contact c = new Contact();
		c.userId = contact;
		// modifyDate orders local contacts; aNewMessageMovesItsContactFirst adds one at 2000,
		// which comes ahead of this one at 1000.
		c.modifyDate = 1000;
		c.save();
	}

	@Test
	public void cellsAreMeThenContactsThenOtherUsersCoveredBySexAndVoice() throws Exception {
		// A message from contact, saved before the screen opens, is what makes nms_message show on
		// its cell.
		Msg msg = new Msg();
		msg.userId = contact;
		msg.chatType = 2;
		msg.msg = "hi";
		msg.save(1, false, false);
		open();
		assertEquals(Globals.userId, me);
		List<String> ids = ids();
		// Position 0 is me, and its map has no id, so ids() gives null there.
		assertNull(ids.get(0));
		assertEquals(contact, ids.get(1));
		assertEquals(woman, ids.get(2));
		assertEquals(man, ids.get(3));
		// contact is a server user too, so the server part of the grid must skip it; counting
		// catches a duplicate at any position.
		assertEquals("a contact is not listed again as a server user", 1, count(ids, contact));

		View mine = cell(0);
		// My cell has no cover and a contact's cell has one. Server cells pick their cover by sex
		// and voice: woman_head for the woman and man_head_v for the man with a voice.
		assertEquals(View.GONE, mine.findViewById(R.id.rl_headcover).getVisibility());
		View friend = cell(1);
		assertEquals(View.VISIBLE, friend.findViewById(R.id.nms_message).getVisibility());
		assertEquals(View.VISIBLE, friend.findViewById(R.id.rl_headcover).getVisibility());
		assertEquals(R.drawable.woman_head, cover(cell(2)));
		assertEquals(R.drawable.man_head_v, cover(cell(3)));
		assertEquals(View.GONE, cell(3).findViewById(R.id.nms_message).getVisibility());
	}

	@Test
	public void tapsOpenMeTheChatOrTheVoiceCard() throws Exception {
		open();
		// Each tap is read with next() right after it; open() cleared what was started earlier,
		// and next() takes started activities in order.
		tap(0);
		assertEquals(MeActivity_.class.getName(), next().getComponent().getClassName());
		tap(1);
		Intent chat = next();
		assertEquals(SingleChatActivity_.class.getName(), chat.getComponent().getClassName());
		assertEquals(contact, chat.getStringExtra("userId"));
		tap(3);
		Intent radio = next();
		assertEquals(RadioActivity_.class.getName(), radio.getComponent().getClassName());
		assertEquals(man, radio.getStringExtra("userId"));
		// The extras come from the man's server record: his saved voice gives haveRadio "1", and
		// update.json set sex "1".
		assertEquals("1", radio.getStringExtra("haveRadio"));
		assertEquals("1", radio.getStringExtra("sex"));
	}

	@Test
	public void longPressOnAContactDeletesItAfterConfirming() throws Exception {
		open();
		// A server user's cell at position 3 is not consumed and opens no dialog; only the contact
		// at position 1 gets the confirmation.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, cell(3), 3, 3));
		assertNull("only contacts can be deleted", ShadowAlertDialog.getLatestAlertDialog());
		assertTrue("consumed, so no tap follows", grid.getOnItemLongClickListener().onItemLongClick(grid, cell(1), 1, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming deletes the local contact. The reload moves it off position 1, and because it
		// is still a server user it then comes back in the server part of the grid.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.await("grid reloaded", () -> !contact.equals(ids().get(1)));
		assertNull(ContactDAO.findByUserId(contact));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		Screens.await("listed again as a server user", () -> ids().contains(contact));
	}

	@Test
	public void aRefreshChangesTheGridOnlyOnTheUiThread() throws Exception {
		open();
		// Under Robolectric the test runs on the main thread, which stands for the UI thread here.
		Thread ui = Thread.currentThread();
		AtomicBoolean offUi = new AtomicBoolean();
		// A list that flags a clear() from any other thread goes into both the activity's data
		// field and the adapter's. Both get it so they keep sharing one list, and copying the old
		// entries first keeps the grid's content unchanged.
		List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>() {
			@Override
			public void clear() {
				if (Thread.currentThread() != ui) offUi.set(true);
				super.clear();
			}
		};
		cells.addAll(ReflectionHelpers.<List<Map<String, Object>>>getField(screen, "data"));
		ReflectionHelpers.setField(screen, "data", cells);
		ReflectionHelpers.setField(grid.getAdapter(), "data", cells);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		Screens.await("refreshed", () -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse("the grid's list was changed off the UI thread", offUi.get());
	}

	@Test
	public void pullToRefreshPicksUpANewServerUser() throws Exception {
		open();
		// Made after open(), so the first load cannot include it; after the refresh the newest
		// server user must sit at position 2, right after me and contact.
		String newcomer = newUser("n").getString("id");
		assertFalse(ids().contains(newcomer));
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		Screens.await("refreshed", () -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(newcomer, ids().get(2));
	}

	@Test
	public void aNewMessageMovesItsContactFirst() throws Exception {
		Contact other = new Contact();
		other.userId = woman;
		// 2000 is later than contact's 1000, so the woman is the first contact until the message
		// arrives.
		other.modifyDate = 2000;
		other.save();
		open();
		assertEquals(woman, ids().get(1));
		NewMsgEvent evt = new NewMsgEvent();
		evt.fromUserId = contact;
		// The toast text is the sender's id followed by the unread count, that is the contact id
		// with "2" appended.
		evt.unread = 2;
		Consts.BUS.post(evt);
		Screens.await("toast", () -> (contact + 2).equals(ShadowToast.getTextOfLatestToast()));
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		Screens.await("contact first", () -> contact.equals(ids().get(1)));
		assertEquals(woman, ids().get(2));
	}

	@Test
	public void aNewMessageBeforeTheFirstLoadIsNoCrash() throws Exception {
		ActivityController<ShanyuActivity_> controller = Robolectric.buildActivity(ShanyuActivity_.class);
		NewMsgEvent evt = new NewMsgEvent();
		evt.fromUserId = contact;
		// setup() and the post both happen while this thread owns the activity's monitor, so the
		// event is handled before the load can fill the grid. The test passes if nothing throws
		// and the load still lists man.
		synchronized (controller.get()) { // the first load waits for this
			controller.setup();
			Consts.BUS.post(evt);
		}
		screen = controller.get();
		grid = (GridView) screen.findViewById(R.id.shanyu_gridview);
		Screens.await("loaded", () -> ids().contains(man));
	}

	@Test
	public void voiceButtonOpensTheRecorder() throws Exception {
		open();
		screen.findViewById(R.id.create_voice_btn).performClick();
		assertEquals(RecordVoiceActivity_.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void aLocationPostedWithoutReadingTheAnswerReachesTheApi() throws Exception {
		String tag = "L" + System.nanoTime() + "x";
		String id = newUser(tag).getString("id");
		// The coordinates are read from the API's state file right after the call, so
		// post_Location must have finished the request by the time it returns, even though it
		// reads no reply.
		HttpUtil.post_Location("notlogin/updateUserLocation.jspx", "appid=4&deviceId=grid" + tag + "&latitude=21.5&longitude=111.5");
		Properties state = new Properties();
		// The API keeps its data in this UTF-8 properties file under keys of the form
		// user.<id>.latitude and user.<id>.longitude.
		state.load(new InputStreamReader(new FileInputStream("target/api-data/state.properties"), "UTF-8"));
		assertEquals("21.5", state.getProperty("user." + id + ".latitude"));
		assertEquals("111.5", state.getProperty("user." + id + ".longitude"));
	}

	@Test
	public void thePositionReachesTheApi() throws Exception {
		// Random fractions stop a value left by an earlier run from passing; the values are
		// compared to within 1e-9.
		double lat = 20 + Math.random(), lng = 110 + Math.random();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// Set before open(), so the fix is in place when the screen starts LocationService.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		open();
		Intent started = null;
		Intent i;
		// Drains every started service and keeps the last LocationService intent. The others are
		// dropped, so runService below counts only what LocationService itself starts.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(LocationService.class.getName())) started = i;
		}
		assertTrue("the screen starts LocationService", started != null);
		// startCommand makes the service act on the fix. It must start exactly one
		// ACTION_UPDATE_USER_LOCATION intent, which runService runs so the position reaches the
		// API.
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		assertEquals(1, Screens.runService(SingleChatService_.ACTION_UPDATE_USER_LOCATION));
		Properties state = new Properties();
		state.load(new InputStreamReader(new FileInputStream("target/api-data/state.properties"), "UTF-8"));
		assertEquals(lat, Double.parseDouble(state.getProperty("user." + me + ".latitude")), 1e-9);
		assertEquals(lng, Double.parseDouble(state.getProperty("user." + me + ".longitude")), 1e-9);
	}

	// ---- helpers ----

	/** A user made through the stand-in's login (the app's own Globals stay untouched). */
	static JSONObject newUser(String tag) throws Exception {
		// nanoTime gives a new deviceId and qqToken on every call, so each call makes a separate
		// user; the result object carries its id and token.
		long n = System.nanoTime();
		String rs = HttpUtil.post("notlogin/shanyouLogin.json", "deviceId=grid" + tag + n + "&qqToken=q" + n + "&appId=4");
		return new JSONObject(rs).getJSONObject("result");
	}

	void open() throws Exception {
		screen = Robolectric.buildActivity(ShanyuActivity_.class).setup().get();
		grid = (GridView) screen.findViewById(R.id.shanyu_gridview);
		// man sits last in the grid, so his presence means the first load has finished.
		Screens.await("server users listed", () -> ids().contains(man));
		shadowOf(screen).clearNextStartedActivities();
	}

	@SuppressWarnings("unchecked")
	List<String> ids() {
		List<String> ids = new ArrayList<String>();
		// Reads through the adapter, so it sees what the grid shows. A refill on another thread
		// can make this throw, which Screens.await catches before it looks again.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object id = ((Map<String, Object>) grid.getAdapter().getItem(i)).get("id");
			ids.add(id == null ? null : id.toString());
		}
		return ids;
	}

	static int count(List<String> ids, String id) {
		int n = 0;
		for (String s : ids) if (id.equals(s)) n++;
		return n;
	}

	View cell(int position) {
		// A null convertView gives a fresh view each time, so checks never see a recycled cell.
		return grid.getAdapter().getView(position, null, grid);
	}

	static int cover(View cell) {
		// The shadow records which resource the background drawable was made from.
		return shadowOf(cell.findViewById(R.id.rl_headcover).getBackground()).getCreatedFromResId();
	}

	void tap(int position) {
		// The item click listener gets an id equal to the position.
		grid.performItemClick(cell(position), position, position);
	}

	Intent next() {
		return shadowOf(screen).getNextStartedActivity();
	}
}
