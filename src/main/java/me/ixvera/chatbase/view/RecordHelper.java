/*
 * Records voice clips with feedback. startRecord creates a SoundUtil that writes into the app
 * cache directory, posts RECORD_START to the caller's handler, shows a full-screen dialog with a
 * volume image, and starts a polling thread. stopRecord dismisses the dialog, stops the thread and
 * recorder, and stores the clip length in whole seconds. It posts RECORD_SUCCESS only when saving
 * a clip of at least 1 s, then posts PUSH_DOWN_RECORD in every case. The internal mHandler turns
 * SoundUtil's volume messages into one of eight images. stopRecord needs a prior startRecord,
 * because it calls recordUtil directly.
 */
package me.ixvera.chatbase.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.soundtouchdemo.SoundTouchClient;

import java.util.HashMap;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.FaceIcon;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.utils.SoundUtil;

@SuppressLint("HandlerLeak")
public class RecordHelper {
	private static final String TAG = "RecordHelper";
	private static final int RECORD_SUCCESS = 11;
	private static final int PUSH_DOWN_RECORD = 12;
	private static final int RECORD_START = 14;
	private long mStartTime;
	private MediaRecorder mRecorder;
	private ObtainDecibelThread mDecibelThread;
	private Dialog mDialog;
	private Context mContext;
	public ImageView mPic;
	public SoundUtil recordUtil;
	private SoundTouchClient soundTouchClient;

	public RecordHelper(Context context) {
		mContext = context;
	}

	/**
	 * Receives volume values from SoundUtil and maps what / 90 to an image. For example, 450 gives
	 * 5, which is record_voice5. Values under 90, or 810 and above, fall to the default image.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			Log.i(TAG, "音量大小" + msg.what);
			setImgResource(msg.what / 90);
		}

	};
	public HashMap<String,String> audioPathMap=new HashMap<String,String>();
	/**
	 * Length of the last stopped recording in whole seconds, or -1 when the clock went backwards.
	 */
	public  int voiceTimeLen=0;
	/**
	 * Set true on a successful save. Nothing in this class sets it back to false.
	 */
	public boolean isSuccessRecord=false;
	/**
	 * Needs mPic, which showVoiceDialog creates, so no volume message may arrive before the dialog
	 * exists.
	 */
	void setImgResource(int n) {
		switch (n) {
		case 1:
			mPic.setImageResource(R.drawable.record_voice1);
			break;

		case 2:
			mPic.setImageResource(R.drawable.record_voice2);
			break;
		case 3:
			mPic.setImageResource(R.drawable.record_voice3);
			break;
		case 4:
			mPic.setImageResource(R.drawable.record_voice4);
			break;
		case 5:
			mPic.setImageResource(R.drawable.record_voice5);
			break;
		case 6:
			mPic.setImageResource(R.drawable.record_voice6);
			break;
		case 7:
			mPic.setImageResource(R.drawable.record_voice7);
			break;
		case 8:
			mPic.setImageResource(R.drawable.record_voice8);
			break;
		default:
			mPic.setImageResource(R.drawable.record_voice1);
			break;
		}
	}

	public void startRecord(Handler handler) {

		
		try {	
			
			recordUtil = new SoundUtil(mContext,false,BaseApplication.getCacheFile().getAbsolutePath());
			Log.i(TAG,"audio path: "+BaseApplication.getCacheFile().getAbsolutePath());
			recordUtil.startRecording(mHandler);
			Message msg = new Message();
			msg.what = RECORD_START;
			handler.sendMessage(msg);
			// The start time is taken after the recorder starts, so stopRecord measures from this
			// point.
			mStartTime = System.currentTimeMillis();
			showVoiceDialog();
			mDecibelThread = new ObtainDecibelThread(handler);
			mDecibelThread.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	void showVoiceDialog() {
		mDialog = new Dialog(mContext, R.style.like_toast_dialog_style);
		LinearLayout ll_pop = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.layout_record_popwindow, null);
		mPic = (ImageView) ll_pop.findViewById(R.id.img_pic);
		// The dialog opens on the loudest image until the first volume message replaces it.
		mPic.setImageResource(R.drawable.record_voice8);
		mDialog.setContentView(ll_pop, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		mDialog.show();

	}

	/**
	 * Dialog, polling thread and sound-touch client are each skipped when null. recordUtil is not,
	 * so startRecord must have run.
	 */
	public void stopRecord(boolean isSave, Handler handler) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (mDecibelThread != null)
			mDecibelThread.flag = false;
		if(soundTouchClient!=null)
			soundTouchClient.stop();
		recordUtil.stopRecording();
		long intervalTime = System.currentTimeMillis() - mStartTime;
		// For example, 2500 ms gives a voiceTimeLen of 2 and a save. 800 ms with isSave true shows
		// the "too short" toast and sends no RECORD_SUCCESS.
		voiceTimeLen = getRecordTimeLength(intervalTime);

		if (!isSave || intervalTime < 1000) {
			if (isSave) {
				Toast.makeText(mContext, "录音时间太短！", Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
				// Blocks the calling thread for 500 ms before success is reported.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
							isSuccessRecord=true;
				Message msg = new Message();
				msg.what = RECORD_SUCCESS;
				handler.sendMessage(msg);
		}
		
		// Sent after any success message, whether the clip was kept or not.
		Message msg = new Message();
		msg.what=PUSH_DOWN_RECORD;
		handler.sendMessage(msg);
	}

	/**
	 * Polls every 200 ms until stopRecord clears flag; it also exits once mRecorder is null. The
	 * level is 10·log10 of the maximum amplitude, so 1000 gives 30. Zero readings send nothing,
	 * and the others send message 0 to 3 as the level crosses each threshold.
	 */
	public class ObtainDecibelThread extends Thread {
		public boolean flag = true;
		Handler handler;

		public ObtainDecibelThread(Handler handler) {
			this.handler = handler;
		}

		public void run() {
			while (flag) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (mRecorder == null || !flag) {
					break;
				}
				int x = mRecorder.getMaxAmplitude();
				if (x != 0) {
					int f = (int) (10 * Math.log(x) / Math.log(10)); 

					if (f < FaceIcon.mFace.size() - 1) {
						handler.sendEmptyMessage(0);
					} else if (f < 32) {
						handler.sendEmptyMessage(1);
					} else if (f < 38) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(3);
					}

				}
			}
		}
	}

	/**
	 * A negative interval maps to -1. Otherwise milliseconds are truncated to seconds, so 1999
	 * gives 1.
	 */
	public int getRecordTimeLength(long time_length) {

		int voiceTimerLen;
			if (time_length < 0) {
				Log.e(TAG, "Recording time error!");
				voiceTimerLen = -1;
			} else {
				voiceTimerLen = (int) (time_length / 1000);
			}
		return voiceTimerLen;
	}

}
