/*
 * Opens UserinfoActivity_ for a server user made in users() and checks that fields from a locally
 * stored Contact show first. The API's values replace them once the SingleChatService_ sync
 * intent, which Robolectric only records, is run by hand through Screens.runService. users() sets
 * that user's profile with update.json and then signs me in, so the screen shows someone else.
 */
package me.ixvera.shanyu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.service.SingleChatService_;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.shanyu.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another user's profile: the stored contact first, then what the API returns; the way to the chat. */
@RunWith(RobolectricTestRunner.class)
public class UserinfoActivityTest {

	String other;
	UserinfoActivity_ screen;

	@Before
	public void users() throws Exception {
		Screens.setNetwork(true);
		long n = System.nanoTime();
		JSONObject u = new JSONObject(HttpUtil.post("notlogin/shanyouLogin.json",
				"deviceId=info" + n + "&qqToken=q" + n + "&appId=4")).getJSONObject("result");
		other = u.getString("id");
		// These are the values the screen must show after the sync: sex "1" as 男 and age "30" as
		// 30岁, with job and city as given.
		HttpUtil.post("user/update.json", "&str={maskName:\"老王\",sex:\"1\",age:\"30\",job:\"厨师\",city:\"深圳\"}&token="
				+ u.getString("token"), false);
		Screens.login("me");
	}

	@Test
	public void showsTheStoredContactThenTheFieldsTheApiReturns() throws Exception {
		Contact stored = new Contact();
		stored.userId = other;
		stored.nickname = "旧名";
		// Only the nickname is stored, so the job shows the unknown text until the API's value
		// arrives.
		stored.save();
		open();
		assertEquals("旧名", text(R.id.edit_name));
		assertEquals("未知", text(R.id.tv_edit_job));
		// The await repeats runService until at least one sync intent has been started and run;
		// the next await lets the looper deliver the result to the views.
		Screens.await("profile fetched", () -> Screens.runService(SingleChatService_.ACTION_SYNC_CONTACT_INFO) > 0);
		Screens.await("fresh fields shown", () -> "老王".equals(text(R.id.edit_name)));
		assertEquals("男", text(R.id.tv_edit_sex));
		assertEquals("30岁", text(R.id.tv_edit_birth));
		assertEquals("厨师", text(R.id.tv_edit_job));
		assertEquals("深圳", text(R.id.tv_edit_city));
		// No sign text was set, so the default description must show.
		assertEquals("暂无介绍", text(R.id.tv_edit_sign_describe));
	}

	@Test
	public void chatButtonOpensTheChatWithThatUser() {
		open();
		screen.findViewById(R.id.tv_singlechat).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(SingleChatActivity_.class.getName(), chat.getComponent().getClassName());
		assertEquals(other, chat.getStringExtra("userId"));
	}

	void open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserinfoActivity_.class).putExtra("userId", other);
		screen = Robolectric.buildActivity(UserinfoActivity_.class, i).setup().get();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
