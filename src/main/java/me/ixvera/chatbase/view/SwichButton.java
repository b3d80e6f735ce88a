/*
 * A clickable View that keeps one boolean and shows it as one of two backgrounds. setStatus
 * changes the state without telling the listener, while a tap goes through performClick, which
 * flips the state and then reports the new value.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.ixvera.chatbase.R;

/**
 * An on/off switch: a tap flips it and tells the listener (status 1 = on, 0 = off).
 */
public class SwichButton extends View {

	public interface OnSwitchChangedListener {
		void onSwitchChanged(SwichButton obj, int status);
	}

	private boolean on;
	private OnSwitchChangedListener listener;

	public SwichButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		// Matches the default false of on, so a new switch looks off until setStatus is called.
		setBackgroundResource(R.drawable.bg_settings_drag_off);
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		this.listener = listener;
	}

	/** Shows the state without telling the listener. */
	public void setStatus(boolean on) {
		this.on = on;
		setBackgroundResource(on ? R.drawable.bg_settings_drag_on : R.drawable.bg_settings_drag_off);
	}

	@Override
	public boolean performClick() {
		setStatus(!on);
		if (listener != null) {
			// Reports the state after the flip, so a tap that turns the switch on sends 1.
			listener.onSwitchChanged(this, on ? 1 : 0);
		}
		return super.performClick();
	}
}
