/*
 * Exercises RecordVoiceActivity_ with the VoiceTest mic and speaker shadows and the API. record()
 * holds the speak button through touch events, the activity's private voiceUrl and audioPath are
 * read by reflection, and send is checked against what getUserAudioByUserId.json returns. Two
 * tests repoint the static HttpUtil.ip_api, once at a local relay that holds connections until
 * released and once at a port where nothing listens, and they restore it in finally, since every
 * later HttpUtil call in the run uses that value.
 */
package me.ixvera.shanyu.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.VoiceTest;
import me.ixvera.shanyu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** The voice intro: hold to record, play it back, upload, send to saveUserAudio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Speaker.class)
public class RecordVoiceActivityTest {

	String me;
	/**
	 * The mic shadow's tone; its samples counter tells how many 160-sample frames playback of the
	 * recording must yield.
	 */
	VoiceTest.Tone tone;
	RecordVoiceActivity_ screen;

	@Before
	public void signIn() throws Exception {
		Screens.setNetwork(true);
		me = Screens.login("rv");
		tone = VoiceTest.mic();
		screen = Robolectric.buildActivity(RecordVoiceActivity_.class).setup().get();
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/**
	 * screen is a RecordVoiceActivity_, and the field is looked up on RecordVoiceActivity, because
	 * getDeclaredField sees only the fields that class itself declares. A null voiceUrl means no
	 * upload has finished yet.
	 */
	String field(String name) throws Exception {
		Field f = RecordVoiceActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(screen);
	}

	/** Holds the speak button for ms and lets go, inside it or outside. */
	long record(long ms, boolean inside) throws Exception {
		// Timing starts before the down event and stops before the trailing 50 ms pause. For
		// record(1300) held comes out a little over 1300, so held / 1000 is 1 and is used as the
		// upper bound for the seconds shown.
		long down = System.currentTimeMillis();
		View button = screen.findViewById(R.id.btn_voices);
		VoiceTest.touch(button, MotionEvent.ACTION_DOWN);
		VoiceTest.hold(ms);
		// This check runs on every call, so each recording first proves that the button press
		// started it.
		assertEquals(screen.getString(R.string.record_cancle), text(R.id.tv_voices));
		if (inside)
			VoiceTest.touch(button, MotionEvent.ACTION_UP);
		else
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		long held = System.currentTimeMillis() - down;
		// The pause gives the activity time to act on the release before the caller checks toasts
		// and fields.
		VoiceTest.hold(50);
		return held;
	}

	@Test
	public void aGestureLeavesNoTimerThreadBehind() throws Exception {
		// Threads that are alive before the gesture. java.util.Timer names its thread Timer-N, so
		// any such thread not in this set was started by the gesture and must end within 5
		// seconds.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		View button = screen.findViewById(R.id.btn_voices);
		VoiceTest.touch(button, MotionEvent.ACTION_DOWN);
		VoiceTest.touch(button, MotionEvent.ACTION_MOVE);
		VoiceTest.touch(button, MotionEvent.ACTION_MOVE);
		VoiceTest.touch(button, MotionEvent.ACTION_UP);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				t.join(5000);
				assertFalse(t.getName() + " still runs", t.isAlive());
			}
		}
	}

	@Test
	public void sendRightAfterRecordingWaitsForTheUpload() throws Exception {
		String api = HttpUtil.ip_api;
		CountDownLatch go = new CountDownLatch(1);
		// Port 0 picks a free loopback port. The upload's connection is accepted at once, but
		// relay forwards nothing until go is counted down, so send is pressed while the upload is
		// still pending.
		try (ServerSocket held = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			daemon(() -> relay(held, go, api));
			HttpUtil.ip_api = "127.0.0.1:" + held.getLocalPort(); // the upload waits there for go
			record(1300, true);
			screen.findViewById(R.id.send).performClick();
			// send was pressed before voiceUrl could be set. The created toast and a saved audio
			// built from the later voiceUrl both follow only if send waits for the upload.
			VoiceTest.hold(1000);
			go.countDown();
			Screens.await("created", () -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			HttpUtil.ip_api = api;
		}
		String audio = new JSONObject(HttpUtil.post("shanyou/getUserAudioByUserId.json", "userId=" + me)).getString("audio");
		// Only the prefix is checked, because the ?time= value depends on how long the button was
		// held.
		assertTrue(audio, audio.startsWith(field("voiceUrl") + "?time="));
	}

	/** Passes each connection on to the API stand-in at api, once go is counted down. */
	static void relay(ServerSocket server, CountDownLatch go, String api) {
		// Loops until the test closes the server socket; accept then throws and the thread ends.
		// Each connection waits on go and then gets two pipe threads, one for each direction, to
		// the host:port in api.
		try {
			while (true) {
				Socket in = server.accept();
				go.await();
				Socket out = new Socket(api.split(":")[0], Integer.parseInt(api.split(":")[1]));
				daemon(() -> pipe(in, out));
				daemon(() -> pipe(out, in));
			}
		} catch (Exception e) {
			// closed at the end of the test
		}
	}

	static void pipe(Socket from, Socket to) {
		try {
			// transferTo copies until from's input ends. shutdownOutput then passes that end on to
			// the other side, while the pipe in the reverse direction keeps running.
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	/**
	 * Daemon threads do not keep the JVM alive, so a relay or pipe blocked on a socket cannot hold
	 * the run open after the tests end.
	 */
	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void aFailedUploadIsNotSavedAsMyIntro() throws Exception {
		record(1300, true);
		// The first recording must upload fine so voiceUrl is set; after the second upload fails,
		// the test shows whether send still saves the old URL.
		Screens.await("uploaded", () -> field("voiceUrl") != null);
		String api = HttpUtil.ip_api;
		HttpUtil.ip_api = "127.0.0.1:1"; // nothing listens there: the second upload fails
		try {
			record(1300, true);
			screen.findViewById(R.id.send).performClick();
			Screens.await("failure shown", () -> "创建消息失败.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			HttpUtil.ip_api = api;
		}
		// An empty audio string means the server saved nothing for me, neither the first URL nor a
		// failed one.
		assertEquals("", new JSONObject(HttpUtil.post("shanyou/getUserAudioByUserId.json", "userId=" + me)).getString("audio"));
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void heldRecordingPlaysBackUploadsAndIsSavedAsMyIntro() throws Exception {
		long held = record(1300, true);
		Screens.await("uploaded", () -> field("voiceUrl") != null);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.send).getVisibility());
		// tv_time reads like "1s" and the trailing s is stripped. For a 1300 ms hold, held / 1000
		// is 1, so secs must be exactly 1.
		int secs = Integer.parseInt(text(R.id.tv_time).replaceAll("s$", ""));
		assertTrue("whole seconds held: " + secs, secs >= 1 && secs <= held / 1000);
		// Counted after recording has ended; playing the recording back must yield exactly this
		// many frames.
		int frames = tone.samples.get() / 160;
		screen.findViewById(R.id.btn_play).performClick();
		Screens.await("played back", () -> VoiceTest.Speaker.frames.size() == frames);
		// Both are read before send, because the saved audio and the served bytes are compared
		// against them after the activity finishes.
		String url = field("voiceUrl");
		File local = new File(field("audioPath"));
		screen.findViewById(R.id.send).performClick();
		// The activity finishes on send at once, while the save goes on in the background, which
		// is why the await follows.
		assertTrue(screen.isFinishing());
		Screens.await("saved as my intro", () -> new JSONObject(HttpUtil.post("shanyou/getUserAudioByUserId.json",
				"userId=" + me)).getString("audio").equals(url + "?time=" + secs));
		// The bytes served at the URL must equal the local recording, so the upload carried the
		// whole file.
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(local.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void shortOrCancelledRecordingIsDroppedAndSendAsksForOne() throws Exception {
		// 150 ms gives the too-short toast. The 1200 ms hold that is released outside must then
		// drop the recording without any toast.
		record(150, true);
		assertEquals("录音时间太短！", ShadowToast.getTextOfLatestToast());
		// Clears the latest toast, so the null check below sees only what the cancelled recording
		// shows.
		ShadowToast.reset();
		record(1200, false);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(screen.getString(R.string.record_press), text(R.id.tv_voices));
		assertEquals(View.GONE, screen.findViewById(R.id.send).getVisibility());
		// send is hidden, yet performClick still calls its listener, which must show the
		// record-first toast and keep the screen open.
		screen.findViewById(R.id.send).performClick();
		assertEquals("亲,请先录制语音", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.btn_close).performClick();
		assertTrue(screen.isFinishing());
	}
}
