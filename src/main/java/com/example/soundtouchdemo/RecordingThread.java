/*
 * Records mono 16-bit PCM at 44100 Hz on its own thread and appends each buffer read to
 * Settings.recordingPath until stopRecording sets a volatile flag. It then passes that file
 * through AndroidJNI.soundStretch.process into a file with ".1" appended, and starts MediaPlayer
 * on the result. The constructor ignores its handler and queue. Settings.recordingPath must be set
 * before the thread starts, or the failure is only logged.
 */
package com.example.soundtouchdemo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.view.ViewRenderUtil;

import org.norletra.AndroidJNI;

public class RecordingThread extends Thread {

	private static  int sampleRateInHz = 44100;// 44k频率
	private static  int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static  int audioFormat = AudioFormat.ENCODING_PCM_16BIT;// 量化位数// 16位
	/**
	 * Written by stopRecording on the caller's thread and read on each loop pass here; volatile
	 * makes that write visible to this thread.
	 */
	private volatile boolean setToStopped = false;

	public RecordingThread(Handler handler, BlockingQueue<short[]> recordQueue) {
	};

	public void stopRecording() {
		setToStopped = true;
	}

	@Override
	public void run() {
		recordPCM();
	}

	public void recordPCM() {
		FileOutputStream fos=null;
		AudioRecord audioRecord=null;
		try {
			Log.i("Settings.recordingPath","----"+Settings.recordingPath.getAbsolutePath());
			// Opening the stream truncates any earlier recording at the same path.
			fos =new FileOutputStream(Settings.recordingPath) ; 
		
			// One buffer of the minimum size the platform reports for 44100 Hz 16-bit audio. Each
			// loop pass appends the bytes read into it, raw PCM with no header.
			int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);
			 // The recorder comes from findAudioRecord, while the buffer size above is computed
			 // from this class's static settings.
			 audioRecord= ViewRenderUtil.findAudioRecord();
			byte[] buffer = new byte[bufferSizeInBytes];
			audioRecord.startRecording();
			while (!setToStopped) {
			 int read=audioRecord.read(buffer, 0, bufferSizeInBytes);
			 // AudioRecord.read returns a negative error code, or 0 when nothing was read; only
			 // positive counts reach the file.
			 if(read>0) fos.write(buffer, 0, read);
			}
			
			audioRecord.stop();
			audioRecord.release();
			fos.close();
			Log.i("Settings.recordingPath", "---play ok.- short read.--"+Settings.recordingPath.getAbsolutePath()+";"+Settings.recordingPath.length());
		AndroidJNI.soundStretch.process(Settings.recordingPath.getAbsolutePath(),Settings.recordingPath.getAbsolutePath()+".1", -1.0F, -2.0F, -1.0F);
		  File sound = new File(Settings.recordingPath.getAbsolutePath()+".1");
		   Uri soundUri = Uri.fromFile(sound);
		    MediaPlayer mediaPlayer = MediaPlayer.create(BaseApplication.getAppContext(), soundUri);
		    // Playback runs by itself: this thread returns after start, and the listener frees the
		    // player when it finishes.
		    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		    mediaPlayer.start();

		} catch (Throwable t) {
			t.printStackTrace();
			Log.e("AudioRecord", "Recording Failed");
		} finally {
			if(audioRecord!=null) audioRecord.release();
			try{ if(fos!=null) fos.close(); }catch(Exception e){}
		}
	}

}
