/*
 * Holds the signed-in user's profile and notification settings in public static fields, persisted
 * through DataHelper's key-value store. The class is handed to DataHelper.loadKeyVal once, on
 * first use. save writes the current fields back and removeAll deletes the stored values.
 * doUserInfo fills the fields from a login JSON reply, the unread count is recomputed from the Msg
 * table, and ResetGlobas clears everything in memory and in storage.
 */
package me.ixvera.chatbase;

import me.ixvera.chatbase.data.DataHelper;
import me.ixvera.chatbase.data.DataKeyVal;
import me.ixvera.chatbase.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Globals {
	static {
		// Runs on first access to the class, before any field can be read.
		DataHelper.loadKeyVal(Globals.class);
	}
	public static void save() {
		DataHelper.saveKeyVal(Globals.class);
	}
	public static void removeAll() {
		DataHelper.removeAllKeyVal();
	}

	public static String password;
	public static String token;
	public static String name;
	public static String nickname;
	public static String userId;
	public static String city;
	public static String hometown;
	public static String job;
	public static String education;
	public static String constellation;
	public static String signature;
	public static int ProvincialTraffic;  
	/* 清空时间 */
	public static long cleanTime;
	public static String lastBlogTime;
	public static long maxRoomId;
	/* 最后一次检查更新的时间 */
	public static long lastCheckUpateTime;
	public static int msgUnRead;
	public static int sex;
	public static int age;
	
	public static int notify;
	public static int notifyVoice = 0;
	public static int notifyShake = 0;
	public static String qqToken;

	public static String getNickname() {
		return getNickname(Consts.DEFAULT_NICKNAME);
	}

	/**
	 * Falls back to def when nickname is null, empty or only whitespace.
	 */
	public static String getNickname(String def) {
		return nickname != null && nickname.trim().length() > 0 ? nickname
				: def;
	}

	/**
	 * Clears the stored values first, then copies the reply into the fields and saves. The
	 * password, result, result.id and result.age keys are required: org.json throws JSONException
	 * when one is missing, and then nothing is saved. A missing optional key keeps the field's
	 * in-memory value, which becomes "" if it was null.
	 */
	public static void doUserInfo(JSONObject jobj) throws JSONException {
		Globals.removeAll();

		Globals.password = jobj.getString("password");
		JSONObject object = jobj.getJSONObject("result");
		if (object.has("name")) {
			Globals.name = object.getString("name");
		}

		if (object.has("maskName")) {
			Globals.nickname = object.getString("maskName");
		}
		if (Globals.nickname == null || Globals.nickname.trim().length() == 0) {
			Globals.nickname = Consts.DEFAULT_NICKNAME;
		}

		if (object.has("token")) {
			Globals.token = object.getString("token");
		}
		Globals.userId = object.getString("id");
		if (object.has("city")) {
			Globals.city = object.getString("city");
		}
		Globals.city = Globals.city == null ? "" : Globals.city;

		if (object.has("hometown")) {
			Globals.hometown = object.getString("hometown");
		}
		Globals.hometown = Globals.hometown == null ? "" : Globals.hometown;

		if (object.has("job")) {
			Globals.job = object.getString("job");
		}
		Globals.job = Globals.job == null ? "" : Globals.job;

		if (object.has("education")) {
			Globals.education = object.getString("education");
		}
		Globals.education = Globals.education == null ? ""
				: Globals.education;

		if (object.has("constellation")) {
			Globals.constellation = object.getString("constellation");
		}
		Globals.constellation = Globals.constellation == null ? ""
				: Globals.constellation;

		if (object.has("signature")) {
			Globals.signature = object.getString("signature");
		}
		Globals.signature = Globals.signature == null ? "" : Globals.signature;
		Globals.age = object.getInt("age");
		Globals.save();
	}

	public static void syncUnread() {
		// Sums the unread column over every Msg row and narrows the long to int before saving all
		// fields.
		msgUnRead = (int) DataUtils
				.simpleQueryForLong("select sum(unread) from Msg");
		Globals.save();
	}

	/**
	 * Writes only the msgUnRead row when it already exists and falls back to a full save
	 * otherwise. Any exception is printed and swallowed.
	 */
	public static void updateMsgUnread() {
		try {
			msgUnRead = (int) DataUtils
					.simpleQueryForLong("select sum(unread) from Msg");
			DataKeyVal dkv = DataUtils.query(DataKeyVal.class, "key=?", "msgUnRead");
			if(dkv != null){dkv.val = String.valueOf(msgUnRead); dkv.update();}
			else Globals.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*注销的时候清空这些属性*/
	public static void ResetGlobas(){
		// Fields are cleared in memory before the stored values are deleted, so a later save
		// writes these cleared values.
		Globals.password = null;
		Globals.token = null;
		Globals.name = null;
		Globals.nickname = null;
		Globals.userId = null;
		Globals.city = null;
		Globals.lastBlogTime = null;
		Globals.qqToken = null;
		Globals.hometown = null;
		Globals.job = null;
		Globals.education = null;
		Globals.constellation = null;
		Globals.signature = null;
		Globals.cleanTime = 0;
		Globals.msgUnRead = 0;
		Globals.sex = 0;
		Globals.age = 0;
		Globals.notify = 0;
		Globals.notifyVoice = 0;
		Globals.notifyShake = 0;
		Globals.ProvincialTraffic = 0;
		Globals.lastCheckUpateTime = 0;
		Globals.removeAll();
	}
}
