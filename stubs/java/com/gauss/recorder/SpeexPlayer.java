// Stand-in for the gauss Speex library's com.gauss.recorder.SpeexPlayer: plays an Ogg Speex file on its own thread (JSpeex decodes).
package com.gauss.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.gauss.speex.encode.Speex;
import com.gauss.speex.encode.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

public class SpeexPlayer implements Runnable {

	private static final String TAG = "SpeexPlayer";
	private static SpeexPlayer current;

	private final String path;
	private volatile boolean stopped;
	private SpeexDecoder.PlayProcess process;

	public SpeexPlayer(String path) {
		this.path = path;
	}

	/** Stops whatever plays now and plays this file on a new thread. The handler is not used. */
	public void startPlay(Handler handler) {
		synchronized (SpeexPlayer.class) {
			stopPlay();
			current = this;
		}
		process = SpeexDecoder.playProcess();
		new Thread(this, TAG).start();
	}

	/** Stops the playing file, if any. */
	public static void stopPlay() {
		synchronized (SpeexPlayer.class) {
			if (current != null) {
				current.stopped = true;
				current = null;
			}
		}
	}

	@Override
	public void run() {
		AudioTrack track = null;
		Speex speex = new Speex();
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(path));
			byte[] header = new byte[27 + 255];
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			short[] pcm = new short[160];
			int packetNo = 0;
			while (!stopped) {
				try {
					in.readFully(header, 0, 27);
				} catch (EOFException end) {
					break;
				}
				if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
					throw new IOException("not an Ogg page: " + path);
				}
				int segments = header[26] & 0xFF;
				in.readFully(header, 27, segments);
				for (int i = 0; i < segments && !stopped; i++) {
					int len = header[27 + i] & 0xFF;
					byte[] body = new byte[len];
					in.readFully(body);
					packet.write(body, 0, len);
					if (len == 255) {
						continue; // the packet goes on in the next segment
					}
					byte[] data = packet.toByteArray();
					packet.reset();
					if (packetNo == 0) {
						int rate = (data[36] & 0xFF) | (data[37] & 0xFF) << 8 | (data[38] & 0xFF) << 16 | (data[39] & 0xFF) << 24;
						track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(rate,
										AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 320),
								AudioTrack.MODE_STREAM);
						track.play();
					} else if (packetNo > 1) { // packet 1 is the comment
						int n = speex.decode(data, pcm, data.length);
						if (n > 0) {
							track.write(pcm, 0, n);
						}
						if (process != null) {
							process.step(packetNo - 1);
						}
					}
					packetNo++;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "can't play " + path, e);
		} finally {
			if (track != null) {
				track.stop();
				track.release();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			speex.close();
			synchronized (SpeexPlayer.class) {
				if (current == this) {
					current = null;
				}
			}
			if (process != null) {
				process.stop();
			}
		}
	}
}
