/*
 * Tests voice capture and playback under Robolectric with audio replaced: Tone feeds a sine wave
 * to ShadowAudioRecord, and the Speaker shadow keeps every block written to an AudioTrack, so
 * tests count and measure what would have been heard. SoundUtil records .spx files into the cache
 * directory, SpeexPlay.decode plays them back, and the last test drives the chat screen's
 * hold-to-talk button through to a second XMPP account. The static shadow state (frames, held, the
 * record source) is reset in mic() before each test and the source is cleared after it. The wait
 * helpers idle the main looper so handlers posted from audio threads run.
 */
package me.ixvera.chatbase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.SingleChatService_;
import me.ixvera.chatbase.view.SingleChatListView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** Voice: recording to Ogg Speex and playing it back, and a voice message sent from a chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class, shadows = VoiceTest.Speaker.class)
public class VoiceTest {

	/** The speaker: keeps every block of samples written to an AudioTrack; a write waits while held is up. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Written by the audio thread and read by the test, hence copy-on-write; each entry is a
		 * copy of the caller's range.
		 */
		public static final List<short[]> frames = new CopyOnWriteArrayList<>();
		/**
		 * When set, every write blocks until it is counted down, letting a test pause playback
		 * after one block.
		 */
		public static volatile CountDownLatch held;

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) throws InterruptedException {
			// Returning size reports the whole block as written.
			frames.add(Arrays.copyOfRange(data, off, off + size));
			if (held != null)
				held.await();
			return size;
		}
	}

	/** A microphone hearing a 440 Hz tone (peak 8000), in real time. */
	public static class Tone implements ShadowAudioRecord.AudioRecordSource {
		public final AtomicInteger samples = new AtomicInteger();

		@Override
		public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
			// Sample n is 8000·sin(2π·440·n/8000), an 8 kHz stream; the counter keeps running
			// across reads, so samples / 160 gives the number of 160-sample frames captured.
			for (int i = 0; i < size; i++)
				buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples.getAndIncrement() / 8000.0));
			try {
				// size/8 ms is the time size samples take at 8 samples per ms, e.g. 160 samples
				// sleep 20 ms, so recording runs at real speed.
				Thread.sleep(size / 8);
			} catch (InterruptedException e) {
				// An interrupt ends the read with 0 samples.
				return 0;
			}
			return size;
		}
	}

	/**
	 * Resets the shared speaker state and installs a new tone source whose sample count starts at
	 * 0.
	 */
	public static Tone mic() {
		Speaker.frames.clear();
		Speaker.held = null;
		Tone t = new Tone();
		ShadowAudioRecord.setSource(t);
		return t;
	}

	/**
	 * Polls for up to 20 s, idling the main looper each round so posted messages and events are
	 * delivered while waiting.
	 */
	public static void await(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Holds the main looper running for ms. */
	public static void hold(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A finger on the middle of v. */
	public static void touch(View v, int action) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// Down time and event time are both now; the point is the view's middle in screen
		// coordinates.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
	}

	/** Root mean square of the samples heard from the 10th block on (the codec's start-up left out). */
	public static double rms(List<short[]> blocks) {
		// The first 10 blocks are skipped; with exactly 10 blocks n stays 0 and the result is NaN,
		// and with fewer subList throws.
		double sum = 0;
		int n = 0;
		for (short[] b : blocks.subList(10, blocks.size()))
			for (short s : b) {
				sum += s * (double) s;
				n++;
			}
		return Math.sqrt(sum / n);
	}

	Tone tone;

	@Before
	public void setUp() {
		tone = mic();
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordingBecomesOggSpeexThatSpeexPlayDecodesBackTo160SampleFrames() throws Exception {
		File dir = BaseApplication.getCacheFile();
		List<Integer> levels = new ArrayList<>();
		// Recording into this directory writes output1.spx, the file the test then decodes.
		SoundUtil rec = new SoundUtil(RuntimeEnvironment.getApplication(), false, dir.getAbsolutePath());
		rec.startRecording(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message m) {
				levels.add(m.what);
			}
		});
		// hold keeps the main looper running, so the level handler receives messages during the
		// one-second recording.
		hold(1000);
		rec.stopRecording();
		// Gives the recorder time to finish writing the file before it is read.
		Thread.sleep(500);
		// Frames captured are the tone's samples / 160, e.g. about 8000 samples in one second give
		// about 50.
		int recorded = tone.samples.get() / 160;
		assertTrue(recorded > 20);
		assertTrue("the level meter got levels", !levels.isEmpty());
		File spx = new File(dir, "output1.spx");
		SpeexPlay.decode(spx.getAbsolutePath());
		// Decoding must play exactly as many 160-sample frames as were recorded.
		await("every frame played", () -> Speaker.frames.size() == recorded);
		for (short[] f : Speaker.frames)
			assertEquals(160, f.length);
		double rms = rms(Speaker.frames);
		// A sine of peak 8000 has RMS 8000/√2 ≈ 5657; the range allows for loss in the codec.
		assertTrue("the tone comes back (rms " + rms + ")", rms > 4500 && rms < 7000);
	}

	/** The first clip's player is slow to see its stop; its late stop must leave the second clip playing. */
	@Test
	public void aClipStartedWhileAnotherPlaysIsNotCutByTheOldPlayersLateStop() throws Exception {
		File dir = BaseApplication.getCacheFile();
		SoundUtil rec = new SoundUtil(RuntimeEnvironment.getApplication(), false, dir.getAbsolutePath());
		rec.startRecording(new Handler(Looper.getMainLooper()));
		hold(1000);
		rec.stopRecording();
		Thread.sleep(500);
		int recorded = tone.samples.get() / 160;
		// Two copies of one recording give two urls the listener can tell apart.
		File a = new File(dir, "a.spx"), b = new File(dir, "b.spx");
		Files.copy(new File(dir, "output1.spx").toPath(), a.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(a.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
		CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		Thread[] first = new Thread[1];
		// On a's first playing event this records the posting thread and blocks it until go is
		// counted down, keeping the first player busy; an interrupt during the wait is remembered
		// and raised again afterwards so the player still sees it.
		Object slow = new Object() {
			@Subscribe
			public void on(AudioEvent e) {
				if (first[0] != null || e.state != SpeexPlay.play_playing || !a.getAbsolutePath().equals(e.url))
					return;
				first[0] = Thread.currentThread();
				started.countDown();
				boolean stopped = false;
				while (go.getCount() > 0)
					try {
						go.await();
					} catch (InterruptedException ie) {
						stopped = true;
					}
				if (stopped)
					Thread.currentThread().interrupt();
			}
		};
		Consts.BUS.register(slow);
		try {
			SpeexPlay.decode(a.getAbsolutePath());
			assertTrue(started.await(20, TimeUnit.SECONDS));
			// From here every speaker write blocks, so the second clip stops after its first
			// block.
			Speaker.held = new CountDownLatch(1);
			SpeexPlay.decode(b.getAbsolutePath());
			// Exactly one frame shows b has started while a's player is still held in the
			// listener.
			await("the second clip starts", () -> Speaker.frames.size() == 1);
			// Releasing the listener lets the first player act on its stop late; join waits for it
			// to finish.
			go.countDown();
			first[0].join(20000);
			// Only then is b released; it must still play every frame, showing a's late stop did
			// not end b.
			Speaker.held.countDown();
			await("the second clip played to its end", () -> Speaker.frames.size() == recorded);
		} finally {
			go.countDown();
			Speaker.held = null;
			Consts.BUS.unregister(slow);
		}
	}

	// ---- a voice message in a chat ----

	static void register(String user) throws Exception {
		// Creates the account with password pw; inheritIO shows the script's output, and a nonzero
		// exit fails the test.
		assertEquals(0, new ProcessBuilder("bash", "stubs/server/prosody/register.sh", user, "pw").inheritIO().start().waitFor());
	}

	@Test
	public void voiceMessageRecordedInChatArrivesAtTheOtherUserWithItsDuration() throws Exception {
		// One base name gives both accounts, me and peer, unique within a run.
		String u = "v" + Long.toString(System.nanoTime(), 36);
		Globals.userId = u + "me";
		Globals.password = "pw";
		String peer = u + "peer";
		register(Globals.userId);
		register(peer);
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, IxveraSettings.OPENFIRE_DOMAIN);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(cc);
		other.connect();
		other.login(peer, "pw");
		try {
			// The collector exists before anything is sent, so the voice message waits in it until
			// read.
			PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
			SingleChatActivity_ a = Robolectric.buildActivity(SingleChatActivity_.class,
					SingleChatActivity_.intent(RuntimeEnvironment.getApplication()).userId(peer).get()).setup().get();
			SingleChatListView list = (SingleChatListView) a.findViewById(R.id.singleChatListView);
			// Waits for the chat list's adapter before the input controls are touched.
			await("the list is bound", () -> list.listView.getAdapter() != null);
			// tv_voice switches the input to the hold-to-talk button; the short hold lets the
			// switch take effect.
			a.findViewById(R.id.tv_voice).performClick();
			hold(100);
			TextView speak = (TextView) a.findViewById(R.id.btn_speak);
			long down = System.currentTimeMillis();
			touch(speak, MotionEvent.ACTION_DOWN);
			hold(1300);
			ImageView meter = (ImageView) ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.img_pic);
			assertEquals("a 75 dB tone shows level 7", R.drawable.record_voice7,
					shadowOf(meter.getDrawable()).getCreatedFromResId());
			touch(speak, MotionEvent.ACTION_UP);
			// Time held in ms bounds the reported seconds: at least 1 and no more than held /
			// 1000.
			long held = System.currentTimeMillis() - down;
			int recorded = tone.samples.get() / 160;
			await("the voice row", () -> list.adapter.datas.size() == 1);
			Chat sent = list.adapter.datas.getFirst();
			assertEquals(4, sent.msgType);
			String secs = sent.getAudioTime();
			assertTrue("whole seconds held: " + secs, Integer.parseInt(secs) >= 1 && Integer.parseInt(secs) <= held / 1000);
			File local = new File(sent.getAudioFile());
			// Measuring and laying out the list at 480×2000 creates its first row so its views can
			// be read.
			list.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			list.listView.layout(0, 0, 480, 2000);
			// The row shows the seconds after two single quotes.
			assertEquals("''" + secs, ((TextView) list.listView.getChildAt(0).findViewById(R.id.tv_content_voice_time)).getText().toString());
			Message got = null;
			long end = System.currentTimeMillis() + 20000;
			// Sending needs SingleChatService runs, which Robolectric only records; each round
			// runs them, idles the looper and waits 100 ms on the collector, for up to 20 s in
			// all.
			while (got == null && System.currentTimeMillis() < end) {
				Intent i;
				while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
					if (SingleChatService_.class.getName().equals(i.getComponent().getClassName()))
						Robolectric.buildIntentService(SingleChatService_.class, i).create().handleIntent();
				shadowOf(Looper.getMainLooper()).idle();
				got = (Message) inbox.nextResult(100);
			}
			assertNotNull("the peer got the voice message", got);
			assertEquals(4, got.getProperty("msgType"));
			// The body is an http URL whose time parameter is the duration; fetching it must yield
			// exactly the local file's bytes.
			Uri body = Uri.parse(got.getBody());
			assertEquals("http", body.getScheme());
			assertEquals(secs, body.getQueryParameter("time"));
			try (InputStream in = new URL(got.getBody()).openStream()) {
				assertArrayEquals("the peer can fetch the recording", Files.readAllBytes(local.toPath()), in.readAllBytes());
			}
			// Tapping the row plays it; the row's icon follows the player to its end.
			ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
			// The shadow ActivityManager then lists the chat screen as the top task for anything
			// that asks.
			top.topActivity = a.getComponentName();
			shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
			// Cleared so the count covers this playback only.
			Speaker.frames.clear();
			ImageView icon = (ImageView) list.listView.getChildAt(0).findViewById(R.id.tv_content_voice_me);
			icon.performClick();
			await("the row played", () -> Speaker.frames.size() == recorded);
			// When playback ends the row's icon must show chatto_voice_playing_f3.
			await("the row shows the end", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.chatto_voice_playing_f3);
		} finally {
			// Both connections are closed even when an assertion fails.
			other.disconnect();
			if (IxveraXMPPConnect.conn != null)
				IxveraXMPPConnect.conn.disconnect();
		}
	}
}
