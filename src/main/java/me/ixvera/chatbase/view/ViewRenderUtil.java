/*
 * Plays raw PCM voice clips through AudioTrack and finds a microphone setup the device accepts.
 * Playback reads each file as 8000 Hz, mono, 16-bit PCM. findAudioRecord tries format combinations
 * until an AudioRecord initializes.
 */
package me.ixvera.chatbase.view;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import me.ixvera.chatbase.BaseApplication;

public class ViewRenderUtil {
	private static final String tag = "ViewRenderUtil";
	/**
	 * These three values define how play reads every byte, so clips must be raw PCM in this exact
	 * format.
	 */
	private static int sampleRateInHz = 8000;
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
 
	/**
	 * Tried in this order by findAudioRecord, lowest rate first.
	 */
	public static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };
	/**
	 * 播放语音片段
	 * 
	 * @param currentUrl
	 */
	public static void play(String currentUrl) {
		Log.d(tag, currentUrl);
		play(BaseApplication.getCacheFile(currentUrl));
	}

	/**
	 * 播放语音片段
	 * 
	 * @param file
	 */
	public static void play(File file){
		 try{ 

	            FileInputStream in = new FileInputStream(file); 
	            
	        	// The minimum buffer size is used both for each file read and for the track's
	        	// internal buffer.
	        	int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
	    				channelConfig, audioFormat);
	    		byte[] buffer = new byte[bufferSizeInBytes];
	    		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
	    				sampleRateInHz, channelConfig, audioFormat,
	    				bufferSizeInBytes, AudioTrack.MODE_STREAM);
	    		audioTrack.play();
	    		int len;
	            while ((len = in.read(buffer)) != -1) {
	            	audioTrack.write(buffer, 0, len); 
	            } 
	            audioTrack.release();
	            in.close(); 
	            
	        } catch(Exception e) { 
	        	e.printStackTrace();
	            Log.e("AudioTrack", "Playback Failed");
	        } 
	}

	/**
	 * Tries every rate, then 8-bit before 16-bit, then mono before stereo, and returns the first
	 * recorder that reaches STATE_INITIALIZED. With 8000 Hz, 8-bit mono accepted, that is the
	 * result. The caller owns and must release it. Returns null when no combination works.
	 */
	public static AudioRecord findAudioRecord() {
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT,
					AudioFormat.ENCODING_PCM_16BIT }) {
				for (short channelConfig : new short[] {
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						int bufferSize = AudioRecord.getMinBufferSize(rate,
								channelConfig, audioFormat);
						Log.d(tag, "Attempting rate " + rate + "Hz, bits: "
								+ audioFormat + ", channel: " + channelConfig
								+ ";" + bufferSize + ";"
								+ AudioRecord.ERROR_BAD_VALUE);
						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {

							AudioRecord recorder = new AudioRecord(
									MediaRecorder.AudioSource.DEFAULT, rate,
									channelConfig, audioFormat, bufferSize);
							Log.d(tag, "==getState== " + recorder.getState()+";"+AudioRecord.STATE_INITIALIZED);

							if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
								return recorder; // 满足条件的。。
							// A recorder that failed to initialize is released before the next
							// combination is tried.
							recorder.release();

						} // end if bufferSize!=Bad
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(tag, rate + "Exception, keep trying.",e);
					} // end catch
				} // end for configs
			} // end for encodings
		} // end for rates
		return null;
	}
}
