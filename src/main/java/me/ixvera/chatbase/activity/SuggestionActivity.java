/*
 * Checks the typed feedback on the UI thread and posts it from a background thread. The worker
 * then returns to the UI thread through sent(), which shows the result toast. The screen closes
 * only when the post succeeds.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import me.ixvera.chatbase.R;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;

import org.json.JSONObject;

/**
 * The feedback screen opened from the settings' feedback row: the typed text is sent to the app's API
 * (user/suggestion.json); on success the screen closes, on a failure the text stays.
 */
public class SuggestionActivity extends Activity {

	private EditText et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	void send() {
		final String content = et_content.getText().toString();
		// Empty text and a missing network are both rejected before any thread starts.
		if (content.length() == 0) {
			toastStr(getString(R.string.tv_null_tips));
		} else if (!NetUtil.networkCheck()) {
			toastStr("亲！请联网后再操作");
		} else {
			new Thread() {
				@Override
				public void run() {
					String toast;
					boolean ok = false;
					try {
						// HttpUtil.post drops spaces, so they go as %20.
						String param = "content=" + URLEncoder.encode(content, "utf-8").replace("+", "%20");
						JSONObject jo = new JSONObject(HttpUtil.post("user/suggestion.json", param));
						// Only state 0 counts as success; otherwise the server's description is
						// appended to the failure toast.
						ok = jo.getInt("state") == 0;
						toast = ok ? "反馈成功" : "反馈失败" + jo.getString("description");
					} catch (Exception e) {
						e.printStackTrace();
						toast = "反馈失败";
					}
					sent(ok, toast);
				}
			}.start();
		}
	}

	void sent(final boolean ok, final String toast) {
		// The toast and finish() must run on the UI thread, hence the hop back from the worker
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toastStr(toast);
				if (ok) {
					finish();
				}
			}
		});
	}

	void toastStr(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}
}
