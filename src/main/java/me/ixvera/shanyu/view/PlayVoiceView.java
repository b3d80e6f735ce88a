/*
 * A tap either starts the clip at audioStr or stops the one playing. The field playing both marks
 * a clip as running and identifies which callback may end it. Every end, whether from a tap or
 * from the decoder's stop(), goes through ended, which clears that field once, then resets the
 * button and tells the host.
 */
package me.ixvera.shanyu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;

import me.ixvera.chatbase.utils.SoundUtil;
import me.ixvera.shanyu.R;
import me.ixvera.shanyu.interfaces.PlayEndListener;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 语音播放控件: plays one voice clip (a local path or an http URL) and stops it again. When playing
 * ends, by itself or stopped, the context is told through PlayEndListener.onPlayEnd. The public
 * methods may be called from any thread.
 */
@EViewGroup(R.layout.play_voice)
public class PlayVoiceView extends RelativeLayout {

	@ViewById
	ImageView btn_voice_play;

	private String audioStr;
	/** The listener of the clip now playing; null when nothing plays. */
	private volatile SpeexDecoder.PlayProcess playing;

	public PlayVoiceView(Context context) {
		super(context);
	}

	public PlayVoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAudioStr(String url) {
		audioStr = url;
	}

	/**
	 * Plays the clip, or stops it when it plays.
	 */
	@Click
	public void btn_voice_play() {
		if (playing != null) {
			// Clearing first makes the stop() that stopPlay may trigger find playing already null,
			// so the host hears onPlayEnd only once.
			ended(playing);
			SpeexPlayer.stopPlay();
		} else if (audioStr != null) {
			SpeexDecoder.PlayProcess process = new SpeexDecoder.PlayProcess() {
				@Override
				public void stop() {
					ended(this);
				}

				@Override
				public void step(int step) {
				}
			};
			// Set before registering and starting, so a stop() that arrives at once already
			// matches this process.
			playing = process;
			SpeexDecoder.reqistStep(process);
			showPlaying(true);
			SoundUtil.play(audioStr, null);
		}
	}

	/** Ends the clip of process once, if it is still the one playing. */
	private void ended(SpeexDecoder.PlayProcess process) {
		// The check and the clear are atomic, so a tap and the decoder's callback racing on
		// another thread can't both pass; the UI work stays outside the lock, and onPlayEnd runs
		// on whichever thread called ended.
		synchronized (this) {
			if (playing != process) {
				return;
			}
			playing = null;
		}
		showPlaying(false);
		if (getContext() instanceof PlayEndListener) {
			((PlayEndListener) getContext()).onPlayEnd();
		}
	}

	@UiThread
	void showPlaying(boolean play) {
		btn_voice_play.setImageResource(play ? R.drawable.play_voice_pause : R.drawable.play_voice);
	}
}
