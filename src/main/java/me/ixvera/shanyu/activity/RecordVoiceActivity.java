/*
 * Records a voice clip while the record button is held, uploads it in the background and then
 * posts the uploaded URL to the server. Touches on btn_voices start and stop RecordHelper, which
 * reports back through audioHandler; message 11 renames the recorded file, starts the upload and
 * shows the play, send and time views. uploadVoice and doCrateRoom share the "voice" serial
 * background queue, so the post runs only after the upload has set or cleared voiceUrl. The lock
 * flag guards send against posting twice, and playback swaps the play icon through SpeexDecoder
 * callbacks.
 */
package me.ixvera.shanyu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.SoundUtil;
import me.ixvera.chatbase.view.RecordHelper;
import me.ixvera.shanyu.R;
import me.ixvera.shanyu.view.RoundCornerAvatar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.record_voice)
public class RecordVoiceActivity extends me.ixvera.chatbase.activity.BaseActivity {
    @ViewById
    TextView tv_voices, tv_time;
    @ViewById
    ImageView btn_voices, btn_play, btn_back_bg, send;
    @ViewById
    RoundCornerAvatar img_avatar;
    @ViewById
    ProgressBar progress_bar;
    private AssetManager astmanager;
    /**
     * Created in AfterViews; the touch listener and handler assume it is non-null, so touches
     * before that point end in the caught exception.
     */
    public RecordHelper mRecordHelper;
    private LimitTimeTask mLimitTimeTask;
    private Timer timer;
    /**
     * Set after a successful rename in upLoadAudioTask or from onActivityResult; read by send,
     * uploadVoice and btn_play.
     */
    private String audioPath;
    /**
     * Written on the background queue by uploadVoice and left null when the upload throws, which
     * makes doCrateRoom fail.
     */
    private String voiceUrl;
    /**
     * Set true when a send starts and reset to false only on failure (exception or non-zero
     * state), so repeated taps on send post at most once.
     */
    boolean lock = false;
    private Dialog dialog;
    private File camerabg;

    @Click(R.id.btn_close)
    public void closeActivity() {
        this.finish();
    }

    // 录声结束后处理声音
    public Handler audioHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes arrive from RecordHelper, given this handler at start and stop, and from
            // LimitTimeTask, which sends 13.
            switch (msg.what) {
                case 11:
                    upLoadAudioTask();
                    break;
                case 14:
                    tv_voices.setText(R.string.record_cancle);
                    break;
                case 12:
                    tv_voices.setText(R.string.record_press);
                    break;
                case 13:
                    // Stops with true, the same as lifting the finger inside the button, so a clip
                    // that hits the time limit is kept and uploaded.
                    mRecordHelper.stopRecord(true, audioHandler);
                    Toast.makeText(RecordVoiceActivity.this, "录音时间不要超过30秒哦~", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private View.OnTouchListener btnSpeakTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // A daemon Timer is made at each finger-down and cancelled at finger-up.
                switch (event.getAction()) {
                    // 按下开始录制
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer(true);
                        btn_voices.setBackgroundResource(R.drawable.touch_record_start);
                        mRecordHelper.startRecord(audioHandler); // 开始录制
                        // 判断是否达到录音最长时间
                        if (mLimitTimeTask != null)
                            mLimitTimeTask.cancel();
                        mLimitTimeTask = new LimitTimeTask();
                        // The delay is in milliseconds; a max_sound_time of 30 gives 30 × 1000 =
                        // 30000 ms before LimitTimeTask fires.
                        timer.schedule(mLimitTimeTask, BaseApplication.max_sound_time * 1000);
                        break;
                    // 停止录音
                    case MotionEvent.ACTION_UP:
                        tv_voices.setText(R.string.record_press_ok);
                        btn_voices.setBackgroundResource(R.drawable.touch_record);
                        // The pending limit and the Timer made at ACTION_DOWN are both cancelled.
                        mLimitTimeTask.cancel();
                        timer.cancel();
                        // Releasing inside the button keeps the clip (true); sliding out before
                        // release discards it (false).
                        if (inRageOfView(btn_voices, event)) {
                            // 停止录音
                            mRecordHelper.stopRecord(true, audioHandler); // 停止录制
                        } else {
                            mRecordHelper.stopRecord(false, audioHandler); // 停止录制
                        }
                        break;
                    // 检查手指位置, 如果超出区域范围, 则认为是取消录制
                    case MotionEvent.ACTION_MOVE:
                        checkPosition(event);
                        break;
                }
            } catch (Exception e) {
                // Any failure, such as a null timer on an UP without a DOWN, is only logged and
                // the event is still consumed.
                e.printStackTrace();
            }
            // Returning true claims the gesture so the later MOVE and UP events reach this
            // listener.
            return true;
        }
    };

    // 录音超时结束任务
    private class LimitTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so it posts to the handler and the stop happens on the
            // thread that owns the views.
            Message msg = new Message();
            msg.what = 13;
            audioHandler.sendMessage(msg);
        }
    }

    @AfterViews
    public void AfterViews() {
        if (!NetUtil.networkCheck()) {
            Toast.makeText(getBaseContext(), "亲！网络连接异常喲 ", Toast.LENGTH_SHORT).show();
        }
        astmanager = getAssets();
        mRecordHelper = new RecordHelper(this);
        btn_voices.setOnTouchListener(btnSpeakTouchListener);
        String url = Consts.getUserHead(Globals.userId);
        // The avatar bitmap arrives asynchronously; a failed load leaves img_avatar as it was.
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                img_avatar.setImageBitmap(loadedImage);
            }
        });
    }

    // 上传录制的音频文件
    public void upLoadAudioTask() {
        // The recorder writes a fixed output1.spx; renaming it to <current millis>.spx gives each
        // clip its own file so the next recording does not overwrite it.
        File file = new File(BaseApplication.getCacheFile().getAbsoluteFile() + "/output1.spx");
        File renameFile = new File(BaseApplication.getCacheFile().getAbsoluteFile() + "/" + System.currentTimeMillis() + ".spx");
        if (file.renameTo(renameFile)) {
            audioPath = renameFile.getAbsolutePath();
            uploadVoice();
            send.setVisibility(View.VISIBLE);
            btn_play.setVisibility(View.VISIBLE);
            tv_time.setVisibility(View.VISIBLE);
            tv_time.setText(mRecordHelper.voiceTimeLen + "s");
        }
        // If the rename failed, renameFile does not exist and length() is 0, so both a failed
        // rename and an empty recording end in the retry toast.
        if (renameFile.length() == 0) {
            toastStr("OMG,遇到点问题，再录一次吧");
        }
    }

    @Click
    void btn_back_bg() {
        finish();
    }

    public void checkPosition(MotionEvent event) {
        if (inRageOfView(btn_voices, event)) {
            tv_voices.setText(R.string.record_end);
        } else {
            tv_voices.setText(R.string.record_cancle);
        }
    }

    private boolean inRageOfView(View v, MotionEvent ev) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        // The bounds are strict, so a touch exactly on the edge counts as outside; the size is
        // always taken from btn_voices whatever view is passed.
        if (ev.getRawX() > x && ev.getRawY() > y && ev.getRawX() < x + btn_voices.getWidth() && ev.getRawY() < y + btn_voices.getHeight()) {
            return true;
        }
        return false;
    }

    @Click
    public void send() {
        if (!NetUtil.networkCheck()) {
            Toast.makeText(getBaseContext(), "亲！网络连接异常喲 ", Toast.LENGTH_SHORT).show();
        }
        // A null or blank path means nothing has been recorded or chosen yet.
        if (audioPath == null || "".equals(audioPath.trim())) {
            Toast.makeText(this, "亲,请先录制语音", Toast.LENGTH_SHORT).show();
            return;
        } else if (!lock) {
            lock = true;
            // The post is queued behind any running upload and the activity closes at once; later
            // toasts come through the UiThread helpers.
            doCrateRoom(0);
            finish();
        }
    }

    @Background(serial = "voice")
    void doCrateRoom(int secretTag) {
        try {
            StringBuffer param = new StringBuffer();
            param.append("userId=").append(Globals.userId);
            // voiceUrl is set once the background upload returns; this runs after it (same serial
            // queue), and a failed upload sends nothing and fails.
            boolean hasVoice = voiceUrl != null && voiceUrl.trim().length() > 0;
            if (!hasVoice) throw new IOException("upload failed");
            if (hasVoice) {
                // The clip length travels inside the encoded value: voiceUrl ".../a.spx" with 7
                // seconds becomes ".../a.spx?time=7", and encoding turns ? and = into %3F and %3D
                // so they stay part of audioUrl.
                param.append("&audioUrl=").append(URLEncoder.encode(voiceUrl + "?time=" + mRecordHelper.voiceTimeLen, "utf-8"));
            }
            System.out.println(param.toString());
            JSONObject jo = new JSONObject(HttpUtil.post("shanyou/saveUserAudio.json", param.toString()));
            if (hasVoice) {
                // Before dogo sees the response, audioUrl is replaced with the local path plus the
                // same time suffix.
                jo.put("audioUrl", audioPath + "?time=" + mRecordHelper.voiceTimeLen);
            }
            dogo(jo);
        } catch (Exception e) {
            e.printStackTrace();
            ntoastStr("创建消息失败.");
            lock = false;
        }
    }

    @Override
    protected void onPause() {
        // Playback is stopped whenever the activity leaves the foreground, so no clip keeps
        // playing behind another screen.
        SpeexPlayer.stopPlay();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SpeexPlayer.stopPlay();
        super.onStop();
    }

    @UiThread
    public void ntoastStr(String msg) {
        toastStr(msg);
    }

    @UiThread
    public void dogo(JSONObject jo) {
        try {
            // A state of 0 counts as success; any other value shows the server's description and
            // unlocks send, and a missing key is only logged.
            int state = jo.getInt("state");
            if (state == 0) {
                toastStr("创建成功");
                progress_bar.setVisibility(View.GONE);
                lock = true;
                this.finish();
            } else {
                toastStr("创建 消息失败." + jo.getString("description"));
                lock = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 16 carries a file path in the "audioPath" extra and is
        // uploaded the same way as a fresh recording.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 16:
                    audioPath = data.getStringExtra("audioPath");
                    if (isNotNull(audioPath)) {
                        btn_play.setVisibility(View.VISIBLE);
                        uploadVoice();
                    }
                    break;
            }
        }
    }

    @Background(serial = "voice")
    void uploadVoice() {
        File audiofile = new File(audioPath);
        // A missing file leaves voiceUrl unchanged; an IOException clears it so a later send fails
        // instead of posting an old URL.
        if (audiofile.exists()) {
            try {
                voiceUrl = HttpUtil.upload(audiofile, null, 0, 0);
                System.out.println("-----" + voiceUrl);
            } catch (IOException e) {
                e.printStackTrace();
                voiceUrl = null;
            }
        }
    }

    @Click
    public void btn_play() {
        if (audioPath != null && !"".equals(audioPath)) {
            // The callbacks are registered before playback starts; step switches to the pause icon
            // and stop restores the play icon, both through @UiThread methods so the view changes
            // run on the UI thread.
            SpeexDecoder.reqistStep(new SpeexDecoder.PlayProcess() {
                @Override
                public void stop() {
                    stopPlay();
                }

                @Override
                public void step(int step) {
                    playIng();
                }
            });
            SoundUtil.play(audioPath, null);
        }
    }

    @UiThread
    public void playIng() {
        btn_play.setBackgroundResource(R.drawable.play_voice_pause);
    }

    @UiThread
    public void stopPlay() {
        btn_play.setBackgroundResource(R.drawable.play_voice);
    }
}
