/*
 * Persists chat contacts through the content provider, with userId as the key that save, update
 * and the static lookups use to find the stored row. findByUserId creates a missing contact on
 * demand: it starts a profile sync, stores the new record and reads it back. updateContact copies
 * server JSON into the fields and stores them. updateUserHead refreshes the avatar image in the
 * image loader's caches.
 */
package me.ixvera.chatbase.data;

import android.net.Uri;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends DataBean implements Serializable {

	private static final String TAG = "Contact";

	public static final String TABLE_NAME = "Contact";
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + TABLE_NAME);

	public String msg; // 最后一条消息 纯文本
	public int unread; // 未读消息数量
	public long modifyDate; // 最后一条消息日期 拿modifyDate查询最后一条msg
	public long createAt; // 记录创建日期
	public int orderId; // 同一时间，排序用的

	public int alwaysOL; // 总是在线
	public String maskicon; // 头像 from obs
	public String userId; // 伪id
	public String nickname; // 呢称
	public int sex; // 性别
	public int age; // 年龄
	public String city; // 城市 str
	public String hometown; // 故乡 str
	public String job; // 职业 str
	public String education; // 文化程度 str
	public String constellation; // 星座 str
	public String signature; // 签名 str
	public int upnum; // 赞的数量 int
	public long friendtime = Long.valueOf("0");

	/**
	 * An _id of 0 means this object is not tied to a row. In that case the avatar sync is started,
	 * then an existing row with the same userId supplies its _id; otherwise a new row is inserted.
	 */
	public void save() {
		// 如果此联系人不见了，就要重新把资料和头像给拿回来
		if (_id == 0) {
			ApiImpl.syncDownUserHead(userId);
			Contact mr = DataUtils.query(Contact.class, "userId=?", "" + userId);
			if (mr == null) {
				DataUtils.insert(this, CONTENT_URI);
			} else {
				_id = mr._id;
				update();
			}
		} else {
			update();
		}
	}

	/**
	 * 聊天界面，头像下面显示的呢称。如果呢称不存在，就显示默认呢称
	 * 
	 * @return
	 */
	public String getNickname() {
		// Blank or whitespace-only nicknames fall back to Consts.DEFAULT_NICKNAME.
		if (nickname == null || nickname.trim().length() == 0) {
			return Consts.DEFAULT_NICKNAME;
		}
		return nickname;
	}

	/**
	 * 获取消息中的人，check是否在联系人中
	 * 
	 * @param userId
	 * @return 联系人或是空
	 */
	public static Contact findByUserId(String userId) {
		Contact mr = ContactDAO.findByUserId(userId);
		// Returns the re-queried row so the caller gets its _id. If the contact is still not
		// stored, the result is null. If a step throws, the unsaved new object is returned.
		if (mr == null) {
			try {
				mr = new Contact();
				mr.userId = userId;
				mr.syncGetInfo();
				mr.save(); // 这里要获取基本的信息
				mr = DataUtils.query(Contact.class, "userId=?", userId); // 是否存在于联系人中
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mr;
	}

	/**
	 * 删除联系人
	 * 
	 * @param userId
	 */
	public static boolean removeByUserId(String userId) {
		boolean result = false;
		try {
			// Returns true whenever exec does not throw, even if no row matched.
			DataUtils.exec("delete from Contact where userId=?", userId); // 删除联系人  userId 发消息的人的 Id
			result = true;
		} catch (Exception e) {
			Log.i(TAG, "删除联系人失败");
		}

		return result;

	}

	public static List<Contact> getAllContact() {
		// Ordered with the newest last message first.
		return DataUtils.list(Contact.class, "modifyDate desc", null, null);
	}

	public void syncGetInfo() {
		SingleChatService.intent().syncContactInfo(this).start();
	}

	public void updateContact(JSONObject jo) throws JSONException {
		// maskName, sex and age are required. A missing one throws JSONException, which leaves
		// earlier fields set and nothing saved. A missing or JSON-null city becomes the
		// placeholder 城市, and the other optional fields keep their old values when absent.
		nickname = jo.getString("maskName"); // 呢称
		sex = jo.getInt("sex"); // 性别
		age = jo.getInt("age"); // 年龄
		if (jo.has("city") && !jo.isNull("city")) {
			city = jo.getString("city");
		} else {
			city = "城市";
		}
		if (jo.has("modifyDate")) {
			modifyDate = jo.getLong("modifyDate");
		}

		if (jo.has("hometown")) {
			hometown = jo.getString("hometown");
		}
		if (jo.has("job")) {
			job = jo.getString("job");
		}

		if (jo.has("education")) {
			education = jo.getString("education");
		}

		if (jo.has("constellation")) {
			constellation = jo.getString("constellation");
		}

		if (jo.has("signature")) {
			signature = jo.getString("signature");
		}

		if (jo.has("up")) {
			upnum = jo.getInt("up");
		}

		Log.i("TAG", jo.toString());
		update();
	}

	@Override
	public void update() {
		try {

			// A lookup by userId decides between insert and update, so an object with a stale or
			// zero _id still updates the right row. Any failure is only printed.
			Contact cnt = DataUtils.query(Contact.class, "userId=?", userId);
			if (cnt == null) {
				insert();
			} else {
				_id = cnt._id; // 防止丢失
				super.update();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 更新用户的发帖时间value */
	public void update_friendtime(String userId, Long newfriendtime) {
		// Works on the stored row for the given userId, not on this object, whose friendtime stays
		// unchanged.
		Contact cnt = DataUtils.query(Contact.class, "userId=?", userId);

		cnt.friendtime = newfriendtime;
		cnt.update();
	}

	@Override
	public String[] dbUnique() {
		// Lets DataBean.update match on userId when _id is not set.
		return new String[] { "userId" };
	}

	/* 获取城市 */
	public String getCity() {
		if (city == null) {
			return "城市";
		}
		return city;
	}

	/* 获取家乡 */
	public String getHometown() {
		return hometown;
	}

	/* 获取工作 */
	public String getJob() {
		return job;
	}

	/* 获取教育背景 */
	public String getEducation() {
		return education;
	}

	/* 获取星座 */
	public String getConstellation() {
		return constellation;
	}

	/* 获取个性签名 */
	public String getSignature() {
		return signature;
	}

	/* 获取赞数 */
	public int getUpnum() {
		return upnum;
	}

	public boolean updateUserHead() {
		String burl = Consts.getUserHead(userId);
		try {
			// The nanoTime query string makes every download URL distinct.
			File tmpImage = HttpUtil.urlToFile(burl + "?" + System.nanoTime(), true);
			if (tmpImage.exists() && tmpImage.length() > 10) {
				File cacheFile = DiscCacheUtil.findInCache(burl, ImageLoader.getInstance().getDiscCache());

				// The cached avatar is replaced only when its size differs from the download: the
				// memory and disc entries are dropped, then the new file takes the old cache path.
				// Returns true only on that path; an equal size or an absent cache entry discards
				// the download.
				if (cacheFile != null && cacheFile.exists() && cacheFile.length() != tmpImage.length()) {
					MemoryCacheUtil.removeFromCache(burl, ImageLoader.getInstance().getMemoryCache());
					DiscCacheUtil.removeFromCache(burl, ImageLoader.getInstance().getDiscCache());
					cacheFile.delete();
					tmpImage.renameTo(cacheFile);
					return true;
				} else {
					tmpImage.delete();
				}
			} else {
				System.err.println("本地头象文件不存在。不应该出现的情况。");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

}
