/*
 * Drives the one-to-one chat screen through SingleChatActivity_ under Robolectric, against a local
 * XMPP server and the app's database. Each test gets a fresh pair of user names, so stored rows,
 * accounts and notification ids stay apart from earlier tests. Helpers insert Chat rows from the
 * peer, open the screen and wait for its list to bind, and lay out the list so row views exist.
 * They also run the SingleChatService_ jobs that Robolectric only records. Background results are
 * watched with await, which idles the main looper between polls. XMPP tests register both accounts
 * and sign the peer in on its own Smack connection. They close both connections in finally.
 */
package me.ixvera.chatbase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.FaceIcon;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.adapter.ChatFaceAdapter;
import me.ixvera.chatbase.adapter.SingleChatAdapter;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatDAO;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.SingleChatService_;
import me.ixvera.chatbase.utils.DataUtils;

import me.ixvera.shanyu.activity.MeActivity_;
import me.ixvera.shanyu.activity.RadioActivity_;
import me.ixvera.shanyu.activity.UserinfoActivity_;

import org.androidannotations.api.BackgroundExecutor;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The one-to-one chat screen, driven through SingleChatActivity_ against prosody and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatActivityTest {

	/**
	 * Set in setUp. It is the jid of every stored row and the userId the screen opens on.
	 */
	String peer;

	@Before
	public void setUp() {
		// "c9" plus nanoTime in base 36. For example, nanoTime 1295 gives "c9zz", so the users are
		// "c9zzme" and "c9zzpeer".
		String u = "c9" + Long.toString(System.nanoTime(), 36);
		Globals.userId = u + "me";
		// Matches the fixed "pw" that register and login use.
		Globals.password = "pw";
		peer = u + "peer";
	}

	// ---- helpers ----

	static void await(String what, BooleanSupplier cond) throws InterruptedException {
		// A 15-second deadline for each wait.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			// Lets work posted to the main thread from background threads run before the next
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static void register(String user) throws Exception {
		// inheritIO sends the script's output to the test log. The password is always "pw".
		Process p = new ProcessBuilder("bash", "stubs/server/prosody/register.sh", user, "pw").inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	static XMPPConnection login(String user) throws Exception {
		// Port 5222 on the local host. The service name is OPENFIRE_DOMAIN, the same domain
		// messages to the app are addressed to.
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, IxveraSettings.OPENFIRE_DOMAIN);
		// TLS is turned off, so the connection stays plain.
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		// This connection is separate from the app's IxveraXMPPConnect.conn, and the caller must
		// disconnect it.
		c.login(user, "pw");
		return c;
	}

	/** Runs the SingleChatService_ jobs the screen started (Robolectric only records them). */
	static void runStartedServices() {
		// Unlike the SettingsTest helper, this one does not idle the looper first and builds each
		// job as an IntentService.
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (SingleChatService_.class.getName().equals(i.getComponent().getClassName()))
				Robolectric.buildIntentService(SingleChatService_.class, i).create().handleIntent();
		}
	}

	/**
	 * Inserts one row from the peer. createAt is 1000000 + n*1000, so a higher n is newer (n=6
	 * gives 1006000). The pid "peer-n" lets ChatDAO.findByPid find it later.
	 */
	Chat stored(int n, int sendok) {
		Chat c = new Chat();
		c.jid = peer;
		c.sessionId = 0;
		c.msg = "m" + n;
		c.msgType = 0;
		c.sendok = sendok;
		// The fixed base time keeps ordering by time the same as ordering by n.
		c.createAt = 1000000L + n * 1000L;
		c.pid = peer + "-" + n;
		c.insert();
		return c;
	}

	SingleChatActivity open() throws InterruptedException {
		SingleChatActivity a = Robolectric.buildActivity(SingleChatActivity_.class,
				SingleChatActivity_.intent(RuntimeEnvironment.getApplication()).userId(peer).get()).setup().get();
		// The adapter is bound after background loading, so it is waited for and not read at once.
		await("the list is bound", () -> a.singleChatListView.listView.getAdapter() != null);
		return a;
	}

	/** Stores n received rows, opens the screen on its newest page of 15 and pulls once at the top. */
	SingleChatActivity openAndPullOnce(int n) throws InterruptedException {
		for (int i = 0; i < n; i++)
			stored(i, Enums.MsgState.receive.val);
		SingleChatActivity a = open();
		// The first page holds the newest 15 rows.
		await("first page", () -> adapter(a).datas.size() == 15);
		// onRefresh is the pull at the top of the list. One second of main-looper time lets the
		// work it posts with a delay run.
		a.singleChatListView.onRefresh();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		return a;
	}

	static SingleChatAdapter adapter(SingleChatActivity a) {
		// Reached through package-visible fields, which is why this test lives in the activity's
		// package.
		return a.singleChatListView.adapter;
	}

	/**
	 * The row view of position pos, the list laid out tall enough for every row (twice: the list's
	 * scroll listener resets it the first time all rows fit).
	 */
	static View row(SingleChatActivity a, int pos) {
		ListView lv = a.singleChatListView.listView;
		for (int i = 0; i < 2; i++) {
			// 480 by 4000 pixels, tall enough for every row the tests store.
			lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			// The height differs on the second pass, 4001, so the layout runs again and is not
			// skipped.
			lv.layout(0, 0, 480, 4000 + i);
		}
		// Converts the adapter position to a child index. The result is null if that position is
		// not laid out.
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	// ---- jobs ----

	@Test
	public void openShowsNewestPageTitleAndClearsUnreadAndNotification() throws Exception {
		// A saved contact with a nickname, which the screen shows as its title.
		Contact c = new Contact();
		c.userId = peer;
		c.nickname = "Peer Nine";
		c.save();
		for (int n = 0; n < 20; n++)
			stored(n, Enums.MsgState.receive.val);
		// A newest row "m99" with sendok 2. updateMsgList also writes the peer's Msg entry, whose
		// unread count is checked below.
		stored(99, 2).updateMsgList(peer, 3, Enums.ChatType.chat, false, false, "0");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted under the peer's hashCode, the id the app uses for that peer's notification.
		nm.notify(peer.hashCode(), new Notification());

		SingleChatActivity a = open();
		SingleChatAdapter ad = adapter(a);
		// There are 21 rows. The newest 15 are m6 to m19 plus m99, so the first is m6 and the last
		// is m99.
		await("15 rows", () -> ad.datas.size() == 15);
		assertEquals("m6", ad.datas.getFirst().msg);
		assertEquals("m99", ad.datas.getLast().msg);
		// Not complete, because m0 to m5 are still unloaded.
		assertFalse(ad.complete);
		assertEquals("Peer Nine", a.title_center.getText().toString());
		// Opening the screen sets the unread count of the peer's Msg row to 0.
		assertEquals(0, DataUtils.query(Msg.class, "userId=? and chatType=?", peer, "2").unread);
		assertNull(shadowOf(nm).getNotification(peer.hashCode()));
		// Position 14 is the last of the 15 rows.
		assertEquals("m99", ((TextView) row(a, 14).findViewById(R.id.tv_content_char_other)).getText().toString());
	}

	@Test
	public void listIsBoundWhenTheBackgroundWorkRunsAfterTheScreenIsLaidOut() throws Exception {
		stored(0, Enums.MsgState.receive.val);
		List<Runnable> held = new CopyOnWriteArrayList<>();
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The executor only collects background tasks, so they run after setup and layout instead
		// of during them.
		BackgroundExecutor.setExecutor(held::add);
		SingleChatActivity a;
		try {
			a = Robolectric.buildActivity(SingleChatActivity_.class,
					SingleChatActivity_.intent(RuntimeEnvironment.getApplication()).userId(peer).get()).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// Restored before the held tasks run, so any work they start in turn runs normally.
			BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
			// Exceptions on the late thread would otherwise only be logged. They are collected
			// here so the test can fail on them.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
			Thread late = new Thread(() -> held.forEach(Runnable::run));
			late.start();
			late.join();
		} finally {
			// Both global settings are put back even when setup throws.
			BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// The failure message lists any exceptions that were caught.
		assertTrue(thrown.toString(), thrown.isEmpty());
		await("the row", () -> a.singleChatListView.listView.getAdapter() != null && adapter(a).datas.size() == 1);
	}

	@Test
	public void volumeKeysAreLeftToTheSystem() throws Exception {
		SingleChatActivity a = open();
		// Returning false leaves the volume key to the system, and the screen stays open.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(a.isFinishing());
		// Back is handled and finishes the screen.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.isFinishing());
	}

	@Test
	public void pullAtTopLoadsOlderUntilNoneLeft() throws Exception {
		// 20 rows: the first page is m5 to m19, and one pull adds m0 to m4.
		SingleChatActivity a = openAndPullOnce(20);
		SingleChatAdapter ad = adapter(a);
		assertEquals(20, ad.datas.size());
		assertEquals("m0", ad.datas.getFirst().msg);
		// m5 at index 5 shows the older rows were put in front, oldest first.
		assertEquals("m5", ad.datas.get(5).msg);
		assertTrue(ad.complete);

		// A pull with nothing left keeps the count and turns off the refresh indicator.
		a.singleChatListView.onRefresh();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(20, ad.datas.size());
		assertFalse(a.singleChatListView.refreshableView.isRefreshing());
	}

	@Test
	public void textsSentAfterPagingAreDrawnAndSentAtOnce() throws Exception {
		// 18 rows: the first page is m3 to m17, and the pull adds m0 to m2.
		SingleChatActivity a = openAndPullOnce(18);
		assertEquals(18, adapter(a).datas.size());
		assertEquals("the reader's place", 2, a.singleChatListView.listView.getFirstVisiblePosition());
		// No time passes from here on, so only the send's own redraw can draw the new rows.
		for (String text : new String[] {"今晚一起吃饭吗", "七点在老地方见"}) {
			a.rl_edit.chat_UserInput.setText(text);
			a.rl_edit.sendButton.performClick();
			// getNextStartedService removes what it returns, so unrelated starts seen while
			// polling are dropped.
			await("handed to SingleChatService: " + text, () -> {
				Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
				// Sending passes a Chat to SingleChatService_ as a send-packet job with the typed
				// text.
				return i != null && SingleChatService_.ACTION_SEND_PACKET.equals(i.getAction())
						&& text.equals(((Chat) i.getSerializableExtra(SingleChatService_.BASE_EXTRA)).msg);
			});
		}
	}

	@Test
	public void sentTextGoesOverXmppAndShowsAsSentOnAck() throws Exception {
		register(Globals.userId);
		register(peer);
		XMPPConnection other = login(peer);
		try {
			// The collector is created before the send, so the message cannot arrive unseen.
			PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
			SingleChatActivity a = open();
			SingleChatAdapter ad = adapter(a);
			a.rl_edit.chat_UserInput.setText("hello there");
			a.rl_edit.sendButton.performClick();
			await("the row", () -> ad.datas.size() == 1);
			// The input box is cleared once the row is added.
			assertEquals("", a.rl_edit.chat_UserInput.getText().toString());
			Chat sent = ad.datas.getFirst();
			// Lays out the row, so a view for it exists while the acknowledgement comes in.
			row(a, 0);
			await("sent and acknowledged", () -> {
				// The send is only a recorded service start, so each poll runs the jobs until
				// sendok reaches 1.
				runStartedServices();
				return sent.sendok == 1;
			});
			// Waits up to 10 seconds for the peer to receive the message.
			Message got = (Message) inbox.nextResult(10000);
			assertNotNull(got);
			assertEquals("hello there", got.getBody());
			// The packet ID is the row's pid, which is what ties the acknowledgement to the row.
			assertEquals(sent.pid, got.getPacketID());
			assertTrue(sent.createAt > 0);
			// The stored row is updated too, not just the one in the list.
			assertEquals(1, ChatDAO.findByPid(sent.pid).sendok);
			// The acknowledgement does not add a second row.
			assertEquals(1, ad.datas.size());
		} finally {
			other.disconnect();
			IxveraXMPPConnect.conn.disconnect();
		}
	}

	@Test
	public void unacknowledgedRowShowsErrorMarkAfter7s() throws Exception {
		// No jobs are run, so the message is never sent or acknowledged.
		SingleChatActivity a = open();
		SingleChatAdapter ad = adapter(a);
		a.rl_edit.chat_UserInput.setText("nobody hears");
		a.rl_edit.sendButton.performClick();
		await("the row", () -> ad.datas.size() == 1);
		String pid = ad.datas.getFirst().pid;
		View r = row(a, 0);
		// Moving the main looper 7 seconds ahead lets the pending timeout fire.
		ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, r.findViewById(R.id.send_progress_img).getVisibility());
		// The timeout also writes sendok 4 to the stored row.
		assertEquals(4, ChatDAO.findByPid(pid).sendok);
	}

	@Test
	public void messageFromPeerAppearsInOpenList() throws Exception {
		register(Globals.userId);
		register(peer);
		XMPPConnection other = login(peer);
		try {
			// The app's own session must be up before the peer sends.
			assertTrue(IxveraXMPPConnect.isAuthenticated());
			SingleChatActivity a = open();
			SingleChatAdapter ad = adapter(a);
			Message m = new Message(Globals.userId + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
			m.setBody("hi from peer");
			m.setProperty("msgType", 0);
			// Session 0, the same as the rows stored in this class.
			m.setProperty("sessionId", 0L);
			other.sendPacket(m);
			await("the incoming row", () -> ad.datas.size() == 1);
			assertEquals("hi from peer", ad.datas.getFirst().msg);
			// The incoming row is marked with the receive state.
			assertEquals(Enums.MsgState.receive.val, ad.datas.getFirst().sendok);
			assertEquals("hi from peer", ((TextView) row(a, 0).findViewById(R.id.tv_content_char_other)).getText().toString());
		} finally {
			other.disconnect();
			IxveraXMPPConnect.conn.disconnect();
		}
	}

	@Test
	public void longPressDeleteRemovesRowFromListAndStore() throws Exception {
		for (int n = 0; n < 3; n++)
			stored(n, Enums.MsgState.receive.val);
		SingleChatActivity a = open();
		SingleChatAdapter ad = adapter(a);
		await("rows", () -> ad.datas.size() == 3);
		ListView lv = a.singleChatListView.listView;
		// Calls the long-click listener directly with the laid-out view at position 1.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, 1), 1, lv.getItemIdAtPosition(1));
		Dialog d = ShadowDialog.getLatestDialog();
		// Resend is hidden for a received row.
		assertEquals(View.GONE, d.findViewById(R.id.tv_resend).getVisibility());
		d.findViewById(R.id.tv_delete).performClick();
		await("row gone", () -> ad.datas.size() == 2);
		// The remaining rows keep their order.
		assertEquals("m0", ad.datas.get(0).msg);
		assertEquals("m2", ad.datas.get(1).msg);
		// Deleting also removes the row from the store, and leaves its neighbour there.
		assertNull(ChatDAO.findByPid(peer + "-1"));
		assertNotNull(ChatDAO.findByPid(peer + "-2"));
	}

	@Test
	public void emptyTextToastsAndSendsNothing() throws Exception {
		SingleChatActivity a = open();
		a.rl_edit.sendButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second idle gives background work time to post a row or toast before the assertions.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.tv_null_tips), ShadowToast.getTextOfLatestToast());
		assertEquals(0, adapter(a).datas.size());
		// Nothing was stored for the peer.
		assertEquals(0, DataUtils.queryCont(Chat.class, "jid=?", peer));
	}

	@Test
	public void faceFromPanelGoesIntoTextAndShowsAsImageInRow() throws Exception {
		SingleChatActivity a = open();
		// The face button shows the panel ll_bg.
		a.rl_edit.tv_face.performClick();
		assertEquals(View.VISIBLE, a.rl_edit.ll_bg.getVisibility());
		// 100 ms of looper time lets the pager create its pages.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		GridView page = (GridView) a.rl_edit.vp_face.getChildAt(0);
		// Position 1 on the first page is FaceIcon.mFace.get(1).
		page.performItemClick(null, 1, 1);
		Spanned text = a.rl_edit.chat_UserInput.getText();
		// The text holds the face's name with one ImageSpan over it.
		assertEquals(FaceIcon.mFace.get(1).name, text.toString());
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

		a.rl_edit.sendButton.performClick();
		SingleChatAdapter ad = adapter(a);
		await("the face row", () -> ad.datas.size() == 1);
		// Your own message shows in tv_content_char.
		Spanned shown = (Spanned) ((TextView) row(a, 0).findViewById(R.id.tv_content_char)).getText();
		ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		// Compares identity: the row reuses the same drawable object.
		assertTrue(spans[0].getDrawable() == FaceIcon.mFace.get(1).drawable);
	}

	@Test
	public void avatarsOpenProfilesAndSetMsgOpensTabsMain() throws Exception {
		stored(0, Enums.MsgState.receive.val);
		// A received row at position 0 and a sent row at position 1, so both avatar views are
		// present.
		stored(1, Enums.MsgState.sendOk.val);
		IxveraSettings.TabsMainActivity = RadioActivity_.class; // as ShanyuActivity sets it
		SingleChatActivity a = open();
		await("rows", () -> adapter(a).datas.size() == 2);

		// The peer's avatar opens the profile with userId and a string sessionId "0".
		row(a, 0).findViewById(R.id.tv_face_other).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(UserinfoActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(peer, i.getStringExtra("userId"));
		assertEquals("0", i.getStringExtra("sessionId"));

		// Your own avatar opens MeActivity_ with your own id.
		row(a, 1).findViewById(R.id.tv_face).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(MeActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(Globals.userId, i.getStringExtra("userId"));

		assertEquals(View.VISIBLE, a.tv_set_msg.getVisibility()); // the manifest's APP_ID is "4"
		// Opens the class set in TabsMainActivity, with the peer as userId.
		a.tv_set_msg.performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(RadioActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(peer, i.getStringExtra("userId"));
	}

	@Test
	public void facePagesHold20FacesThenDeleteCell() {
		// Page 2 has 21 cells: 20 faces and a delete cell at index 20. Cell 13 is face 2*20+13 =
		// 53. Cells 14 to 19 are null because no face follows 53.
		ChatFaceAdapter last = new ChatFaceAdapter(RuntimeEnvironment.getApplication(), 2);
		assertEquals(21, last.getCount());
		assertTrue(last.getItem(13) == FaceIcon.mFace.get(53));
		assertNull(last.getItem(14));
		assertNull(last.getItem(20));
		// Page 1 starts at face 1*20+0 = 20.
		assertTrue(new ChatFaceAdapter(RuntimeEnvironment.getApplication(), 1).getItem(0) == FaceIcon.mFace.get(20));
	}
}
