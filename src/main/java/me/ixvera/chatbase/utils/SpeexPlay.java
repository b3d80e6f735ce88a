/*
 * Plays Speex audio stored in Ogg pages, one clip at a time, on a background thread. Static fields
 * hold the shared state: play_state, cacheSrcPath and palyThread. decode either toggles pause on
 * the same clip or stops the old clip and starts a new thread, and stop resets all of this. Each
 * change, and the elapsed seconds, is posted as an AudioEvent on Consts.BUS.
 */
package me.ixvera.chatbase.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.gauss.speex.encode.Speex;
import com.gauss.writer.speex.OggCrc;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.event.AudioEvent;

public class SpeexPlay {

	private static final String TAG = "SpeexPlay";
	public static final int play_playing = 1;
	public static final int play_stop = 2;
	public static final int play_paused = 3;
	public static int play_state = 0; // 0：未播放；1：播放中；2：停止；3：暂停

	/**
	 * Path of the current clip as decode stored it, with the query stripped or as the downloaded
	 * file; it is null after stop.
	 */
	public static String cacheSrcPath;

	/**
	 * A negative minimum buffer size is an AudioTrack error code, so it becomes an exception
	 * instead of a track size.
	 */
	private static AudioTrack initializeAndroidAudio(int sampleRate) throws Exception {
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize < 0)
			throw new Exception("Failed to get minimum buffer size: " + Integer.toString(minBufferSize));

		return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
	}

	/**
	 * The stop event carries the old path, so it is posted before cacheSrcPath is cleared; the 50
	 * ms sleep gives the interrupted thread time to leave. Nulling palyThread makes that thread's
	 * later palyThread == this checks false, so its several exit paths call stop at most once.
	 */
	public static void stop() {
		Log.e(TAG, "语音STOP： " + cacheSrcPath);
		play_state = SpeexPlay.play_stop;
		Consts.BUS.post(new AudioEvent(cacheSrcPath, SpeexPlay.play_stop, 0));
		cacheSrcPath = null;
		try {
			if (palyThread != null) {
				palyThread.interrupt();
				Log.e(TAG, "语音STOPinterrupt ");
				Thread.sleep(50);
			}
			palyThread = null;
		} catch (Exception e) {
		}

	}

	/**
	 * Compares the string exactly as given, so it matches only the form stored in cacheSrcPath;
	 * with no current clip the result is false.
	 */
	public static boolean isSameAudioFile(String res) {

		return res.equals(cacheSrcPath);
	}

	// A player thread stops the shared state only while it is still palyThread, so a late stop
	// from an earlier clip's thread leaves the next clip playing.
	private static volatile Thread palyThread = null;

	public static void decode(String srcPathIn) {
		try {
			String srcPath;
			if (srcPathIn.startsWith("http://")) {
				try {
					File file = HttpUtil.urlToFile(srcPathIn, true);
					if (file.exists()) {
						srcPath = file.getAbsolutePath();
					} else {
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "语音下载失败：：" + srcPathIn);
					return;
				}
			} else {
				srcPath = srcPathIn.replaceAll("[?].*$", "");// 去掉？后面一段
			}

			// On the same clip, playing becomes paused and paused becomes playing; the running
			// thread's polling picks up the change.
			if (srcPath.equals(cacheSrcPath)) {
				if (play_state != play_paused) {
					play_state = play_paused;
				} else {
					play_state = play_playing;
				}
				Consts.BUS.post(new AudioEvent(cacheSrcPath, play_state, 0));
			} else {
				// stop must run before cacheSrcPath is replaced, because it posts the stop event
				// for the old path and then clears the field.
				stop();
				cacheSrcPath = srcPath;

				final String s = srcPath;
				palyThread = new Thread() {

					@Override
					public void run() {

						try {
							Log.i(TAG, "播放语音:" + s);
							AudioManager am = (AudioManager) BaseApplication.context
									.getSystemService(Context.AUDIO_SERVICE);
							if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
								am.setStreamVolume(AudioManager.STREAM_MUSIC,
										am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
							}
							play_state = play_playing;
							cacheSrcPath = s;
							Consts.BUS.post(new AudioEvent(s, SpeexPlay.play_state, 0));
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						try {
							AudioTrack track = null;

							// A page has at most 255 segments, so header needs 27 + 255 = 282
							// bytes; each segment is at most 255 bytes.
							byte[] header = new byte[2048];
							byte[] payload = new byte[2048 * 32];

							int packetNo = 0;
							Speex speexDecoder = new Speex();// 实例化SpeexDecoder
							int checksum, curseg, bodybytes;
							int origchksum;
							// begin is moved forward by each pause, so elapsed time leaves pauses
							// out. With begin 1000, a pause at 5000 and a resume at 8000, begin
							// becomes 4000, and at 9000 the event reports 5 s.
							long begin = System.currentTimeMillis();
							long pauseTime = 0;
							RandomAccessFile dis = new RandomAccessFile(s, "r");
							try {
								while (!interrupted()) {
									if (play_state == play_stop) {
										if (palyThread == this) SpeexPlay.stop();
										return;
									}
									while (play_state == play_paused) {
										if (track != null) {
											track.stop();
										}

										sleep(100);
									}

									// The CRC is read from bytes 22 to 25 and zeroed before
									// checksumming, because the Ogg CRC is computed with that
									// field set to zero.
									dis.readFully(header, 0, 27);// try to read
																	// the header
									origchksum = readInt(header, 22);
									readLong(header, 6);
									header[22] = 0;
									header[23] = 0;
									header[24] = 0;
									header[25] = 0;
									checksum = OggCrc.checksum(0, header, 0, 27);
									if (!"OggS".equals(new String(header, 0, 4))) {
										if (palyThread == this) SpeexPlay.stop();
										return;
									}
									int nsegs = header[26] & 0xFF;
									dis.readFully(header, 27, nsegs);//
									// 读取段表
									checksum = OggCrc.checksum(checksum, header, 27, nsegs);
									// 一个nseg代表一个帧的大小，多个nseg组成一整段
									for (curseg = 0; curseg < nsegs; curseg++) {
										// interrupted() also clears the flag. An interrupt during
										// one of the sleeps instead throws InterruptedException,
										// which goes through finally to the outer catch.
										if (interrupted()) {
											dis.close();
											track.stop();
											if (palyThread == this) SpeexPlay.stop();
											return;
										}
										// play_state当userPaly时，触发
										while (play_state == play_paused) {
											if (pauseTime == 0) {
												pauseTime = System.currentTimeMillis();
											}
											track.stop();
											sleep(200);
										}
										if (pauseTime > 0) {
											begin += (System.currentTimeMillis() - pauseTime);
											pauseTime = 0;
										}
										Consts.BUS.post(new AudioEvent(s, SpeexPlay.play_state, (int) ((System
												.currentTimeMillis() - begin) / 1000)));

										bodybytes = header[curseg + 27] & 0xFF;
										if (bodybytes == 255) {
											if (palyThread == this) SpeexPlay.stop();
											return;
										}
										dis.readFully(payload, 0, bodybytes);// 读取帧数据
										checksum = OggCrc.checksum(checksum, payload, 0, bodybytes);
										// 依次处理每种情况(先确定解码器，再解码数据)
										if (packetNo == 0) {
											// The first packet is the Speex header, which stores
											// the sample rate little-endian at offset 36; the
											// track is built once, from that first header.
											if (track == null) {
												// 初始化解码器以及一些参数
												int sampleRate = readInt(payload, 36);
												track = initializeAndroidAudio(sampleRate);
											}
											// packetNo stays 0 until a valid header appears;
											// packet 1 is then skipped, and decoding starts at
											// packet 2.
											if (readSpeexHeader(payload, 0, bodybytes, true)) {
												packetNo++;
											} else {
												packetNo = 0;
											}
										} else if (packetNo == 1) {
											packetNo++;
										} else {
											short[] decoded = new short[160];
											// Each packet decodes into at most 160 samples; only a
											// positive size is written, at volume 0.7 on both
											// channels.
											int decsize = speexDecoder.decode(payload, decoded, 160);
											if (decsize > 0) {
												track.write(decoded, 0, decsize); // 解码播放
												track.setStereoVolume(0.7f, 0.7f);// 设置音量大小等
												track.play();
											}
											packetNo++;
										}
									}
									// A mismatch raises IOException, which runs finally and is
									// then logged by the outer catch.
									if (checksum != origchksum)
										throw new IOException("Ogg CheckSums do not match");
								}
								dis.close();
								if (track != null)
									track.stop();

								if (palyThread == this) SpeexPlay.stop();
								return;
							} catch (EOFException eof) {
								eof.printStackTrace();
							} finally { // 确保所有的资源被释放
								if (track != null) {
									track.stop();
									track.release();
								}
								dis.close();
								speexDecoder.close();
								if (palyThread == this) SpeexPlay.stop();
							}
							if (palyThread == this) SpeexPlay.stop();
						} catch (Exception e) {
							Log.e(TAG, "语音播放出错：" + s, e);
						}
					}

				};
				palyThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * A packet counts as a header only if it is exactly 80 bytes long and starts with "Speex"
	 * followed by three spaces.
	 */
	private static boolean readSpeexHeader(byte[] packet, int offset, int bytes, boolean init) throws Exception {
		boolean status = true;
		if (bytes != 80) { // Regular headers are 80 bytes
			System.out.println("Oooops");
			status = false;
		} else {
			// Is this a speex header?
			status = "Speex   ".equals(new String(packet, offset, 8));
		}
		return status;
	}

	/**
	 * Little-endian: bytes 0x44, 0xAC, 0, 0 give 44100.
	 */
	protected static int readInt(byte[] data, int offset) {
		return (((data[offset] & 0xff)) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16) | (data[offset + 3] << 24));
	}

	protected static long readLong(byte[] data, int offset) {
		return (((data[offset] & 0xff)) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16)
				| ((data[offset + 3] & 0xff) << 24) | ((data[offset + 4] & 0xff) << 32)
				| ((data[offset + 5] & 0xff) << 40) | ((data[offset + 6] & 0xff) << 48) | (data[offset + 7] << 56));
	}

	/**
	 * Little-endian; the high byte is not masked, so 0xFF, 0xFF gives -1.
	 */
	protected static int readShort(byte[] data, int offset) {
		return ((data[offset] & 0xff) | (data[offset + 1] << 8));
	}

}
