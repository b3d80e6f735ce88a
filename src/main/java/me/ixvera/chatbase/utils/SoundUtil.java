/*
 * Records speech to dataPath/output1.spx through a SpeexRecorder on its own thread. It also plays
 * Speex clips from a local path, or from a URL after downloading it.
 */
package me.ixvera.chatbase.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.recorder.SpeexRecorder;

import java.io.File;
import java.io.IOException;

import me.ixvera.chatbase.BaseApplication;

public class SoundUtil {
	private final static String TAG = "SoundUtil";

	private boolean recording = false;

	SpeexRecorder recorderInstance;
	private String dataPath;

	/**
	 * isRecod seeds the recording flag; passing true makes startRecording do nothing.
	 */
	public SoundUtil(Context ctx, boolean isRecod, String dataPath) {

		recording = isRecod;
		this.dataPath = dataPath;

	}

	// 开始录音
	public void startRecording(final Handler handler) {
		// The recorder and its thread are made once per instance, and recording stays true
		// afterwards, so a second call on the same instance does nothing.
		if (!recording) {

			if (recorderInstance == null) {
				recorderInstance = new SpeexRecorder(dataPath + "/output1.spx", handler);
				Log.i(TAG, "recording path:" + dataPath + "/output1.spx");

				Thread th = new Thread(recorderInstance);
				th.start();
				recording = true;
			}

			recorderInstance.setRecording(true);

		}

	}

	// 停止 录音
	public void stopRecording() {
		if (recording) {
			recorderInstance.setRecording(false);
		}
	}

	// 播放录音文件
	public static void play(final String fileName, final Handler handler) {
		
		// The music stream is raised to its maximum before any playback.
		AudioManager am = (AudioManager) BaseApplication.context.getSystemService(Context.AUDIO_SERVICE);
		if( am.getStreamVolume(AudioManager.STREAM_MUSIC)!= am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume( AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
		}
		
		String path="" ;
		if(fileName.contains("\n")){
			path = fileName.split("\n")[0].replaceAll("[?].*$", "");//去掉？后面一段
		}else{
			path  = fileName.replaceAll("[?].*$", "");//去掉？后面一段
		}
		if (path.startsWith("http://")) {
			Thread myThread = new Thread() {// 创建子线程
				@Override
				public void run() {
					try {
						// The download runs off the calling thread and uses the full fileName, not
						// the trimmed path.
						File file = HttpUtil.urlToFile(fileName,true);
						if (file.exists()) {
							SpeexPlayer speexPlayer = new SpeexPlayer(file.getAbsolutePath());
							speexPlayer.startPlay(handler);
						}
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "下载文件出错了!");
					}
				}

			};
			myThread.start(); // 启动线程
		} else {
			SpeexPlayer speexPlayer = new SpeexPlayer(path);
			speexPlayer.startPlay(handler);
		}
	}
}
