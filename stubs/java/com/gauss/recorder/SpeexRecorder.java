// Stand-in for the gauss Speex library's com.gauss.recorder.SpeexRecorder: records the microphone into an Ogg Speex file
// (narrowband, 8 kHz, mono, one 160-sample frame a packet), encoded by JSpeex.
package com.gauss.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.IOException;

public class SpeexRecorder implements Runnable {

	private static final String TAG = "SpeexRecorder";
	private static final int RATE = 8000;
	private static final int FRAME = 160;

	private final String file;
	private final Handler handler;
	private boolean recording;
	private boolean stopped;

	public SpeexRecorder(String file, Handler handler) {
		this.file = file;
		this.handler = handler;
	}

	/** true starts recording (run() waits for it); false ends it and closes the file. */
	public synchronized void setRecording(boolean recording) {
		this.recording = recording;
		if (!recording) {
			stopped = true;
		}
		notifyAll();
	}

	private synchronized boolean isRecording() {
		return recording;
	}

	@Override
	public void run() {
		synchronized (this) {
			while (!recording && !stopped) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			if (stopped) {
				return;
			}
		}
		OggSpeexWriter writer = new OggSpeexWriter(0, RATE, 1, 1, false);
		try {
			writer.open(file);
			writer.writeHeader("Encoded with: JSpeex");
		} catch (IOException e) {
			Log.e(TAG, "can't write " + file, e);
			return;
		}
		AudioRecord record = null;
		try {
			SpeexEncoder encoder = new SpeexEncoder();
			encoder.init(0, 8, RATE, 1);
			int buffer = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 10);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, buffer);
			record.startRecording();
			short[] frame = new short[FRAME];
			byte[] encoded = new byte[FRAME * 2];
			double energy = 0;
			int frames = 0;
			while (isRecording()) {
				int got = 0;
				while (got < FRAME && isRecording()) {
					int n = record.read(frame, got, FRAME - got);
					if (n < 0) {
						throw new IOException("AudioRecord.read: " + n);
					}
					got += n;
				}
				if (got < FRAME) {
					break;
				}
				encoder.processData(frame, 0, FRAME);
				int len = encoder.getProcessedData(encoded, 0);
				writer.writePacket(encoded, 0, len);
				for (short s : frame) {
					energy += s * (double) s;
				}
				// Every 5 frames (100 ms): the level in dB (0..90) times 9, for RecordHelper's 90-wide meter steps.
				if (++frames % 5 == 0 && handler != null) {
					double rms = Math.sqrt(energy / (FRAME * 5));
					handler.sendEmptyMessage(Math.min(809, (int) (20 * Math.log10(Math.max(1, rms))) * 9));
					energy = 0;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "recording to " + file + " failed", e);
		} finally {
			if (record != null) {
				try {
					record.stop();
				} catch (IllegalStateException e) {
				}
				record.release();
			}
			try {
				writer.close();
			} catch (IOException e) {
				Log.e(TAG, "can't close " + file, e);
			}
		}
	}
}
