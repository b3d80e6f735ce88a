/*
 * Base Activity that, in onCreate, fetches the input-method service and the ImageLoader singleton
 * for subclasses. It also offers a toast helper and an empty-string check, finishes on the back
 * key, and drops the loader's memory cache in onStop and onDestroy. Subclasses must let
 * super.onCreate run before touching imm or imgLoader, since both stay null until then.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity {

	protected InputMethodManager imm;

	protected ImageLoader imgLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imgLoader = ImageLoader.getInstance();
	}

	/**
	 * 显示吐丝提示
	 * 
	 * @param msg
	 */
	public void toastStr(String msg) {
		// Null and empty messages are skipped, so callers may pass unchecked strings.
		if (msg != null && !"".equals(msg)) {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	public boolean isNotNull(String str) {
		return str != null && !"".equals(str);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared on every stop, not only on destroy, so images shown after returning are decoded
		// again instead of taken from memory.
		imgLoader.clearMemoryCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imgLoader.clearMemoryCache();
	}
}
