/*
 * Static wrappers over HttpUtil.post for the chat backend: device login with an optional
 * registration form, token login, profile updates, location reports, nearby-room lookup, area
 * categories and avatar caching. Results mostly land in shared state instead of return values:
 * Globals for the user, MucRoom rows through MucRoomUtil and MucRoomDAO, and Consts.AreaMap for
 * areas. Both login methods throw network and JSON errors to the caller; the rest catch and log
 * the failures they expect.
 */
package me.ixvera.chatbase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.utils.AppBaseUtil;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.MucRoomUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口实现
 */
public class ApiImpl {

	public static void saveUserInfo(String k, String v) {
		try {
			// Builds a one-key object with the key unquoted and the value quoted, URL-encodes it,
			// then turns '+' into %20 because URLEncoder writes spaces as '+'; k=nick, v="a b"
			// sends &str=%7Bnick%3A%22a%20b%22%7D.
			HttpUtil.post("user/update.json", "&str=" + URLEncoder.encode("{" + k + ":" + JSONObject.quote(v) + "}", "UTF-8").replace("+", "%20"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 用户登录
	public static void loginByDeviceId() throws JSONException, IOException {
		loginByDeviceId(false);
	}

	/**
	 * With forceRegist the request also carries isFirst=1, the portrait screen size and the SDK
	 * level.
	 */
	public static void loginByDeviceId(boolean forceRegist) throws JSONException, IOException {
		StringBuffer param = new StringBuffer();
		param.append("roomId=").append(Globals.maxRoomId).append("&sex=").append(Globals.sex).append("&deviceId=")
				.append(AppBaseUtil.getDeviceId()).append("&channel=").append(BaseApplication.CHANNEL)
				.append("&appVersion=").append(AppBaseUtil.getVersion()).append("&appId=")
				.append(BaseApplication.APP_ID);
		if (forceRegist) {
			param.append("&isFirst=1&sw=").append(BaseApplication.screenWidth).append("&sh=")
					.append(BaseApplication.screenHight).append("&os=").append(Build.VERSION.SDK_INT);
		}
		String requestStr = HttpUtil.post("notlogin/groupsLoginByDeviceId.json", param.toString());
		JSONObject json = new JSONObject(requestStr);
		Log.d("LoginStr", requestStr);
		int state = json.getInt("state");
		if (state == ST.ok.state) {
			Globals.doUserInfo(json);
			MucRoomUtil.doMucRoom(json.getJSONArray("rooms"));
		}
		// Globals.save runs whatever the state, while user info and rooms change only on success.
		Globals.save();
		ContentResolver cr = BaseApplication.context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("owner", "1");
		// Runs after doUserInfo, so rooms whose creator is the current Globals.userId get owner
		// set to "1".
		cr.update(MucRoom.CONTENT_URI, cv, "creator=?", new String[] { Globals.userId });
	}

	// 同步下载用户头像到本地缓存
	public static void syncDownUserHead(String userId) {
		String url = HttpUtil.getApiURL("userimage/" + userId + "_80x80");
		// Uses the same URL as Consts.getUserHead, so this finds the file the image loader caches
		// for that avatar.
		File local = ImageLoader.getInstance().getDiscCache().get(url);
		// A zero-length cache file is deleted and so counts as absent; an existing non-empty file
		// is never fetched again here.
		if (local.length() == 0)
			local.delete();
		if (!local.exists()) {
			try {
				HttpUtil.doBreakpointResumeDownload(url, local, null);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(url + ";==>" + local.getAbsolutePath());
			}
		}
	}

	public static String getCategoryByAppId() {
		String s = null;
		try {
			s = HttpUtil.post("getCategoryByAppId.jspx", "appid=" + BaseApplication.APP_ID, false);
		} catch (IOException e) {
			Log.e("getCategoryByAppId", e.toString());
		}
		// Null when the request throws IOException; otherwise the raw response text.
		return s;
	}
	
	public static void updateUserLocation(String latitude,String longitude) {
		// Latitude and longitude are appended as given, without URL encoding.
		StringBuffer param = new StringBuffer();
		param.append("appid=").append(BaseApplication.APP_ID).append("&deviceId=").append(AppBaseUtil.getDeviceId())
				.append("&latitude=").append(latitude).append("&longitude=")
				.append(longitude);
		try {
			HttpUtil.post("notlogin/updateUserLocation.jspx", param.toString());
		} catch (IOException e) {
			Log.e("updateUserLocation", e.toString());
		}
	}
	
	public static void getNearRoom() {
		try {
			String requestStr=HttpUtil.post("notlogin/nearbyRoom.jspx", "appId="+BaseApplication.APP_ID+"&deviceId="+AppBaseUtil.getDeviceId(),false);
			Log.i("getNearRoom", requestStr);
			if(requestStr!=null)
			{
				JSONObject json = new JSONObject(requestStr);
				LinkedList<MucRoom> roomlist =MucRoomUtil.doMucRoom(json.getJSONArray("rooms")); 
				if(roomlist!=null)
				{
					// Old near marks are cleared only when a room list came back, so a failed
					// request keeps the previous marks.
					MucRoomDAO.ResetIsNear();
				for(int i=0;i<roomlist.size();i++)
				{
					MucRoom mr=roomlist.get(i);
					// isNear is the 1-based position in server order: the first room gets 1, the
					// third gets 3.
					mr.isNear=i+1;
					mr.save();
				}
				}
			}
		} catch (Exception e) {
			Log.e("getNearRoom", e.toString());
			
		}
	}

	public static void getAreadatas() {
		LinkedHashMap<String, String[]> AreaMap = new LinkedHashMap<String, String[]>();
		String resultString = getCategoryByAppId();
		if (resultString != null) {
			try {
				JSONArray jsonArr = new JSONArray(resultString);
				for (int i = 0; i < jsonArr.length(); i++) {
					// Each entry is itself an array of id, name and two image URLs.
					JSONArray itemArr = new JSONArray(jsonArr.get(i).toString());
					String[] item = new String[4];
					// Only entries whose first value is above 1 are kept;
					// [[1,"a",u,v],[2,"b",u,v]] keeps just the second.
					if (itemArr.getInt(0) > 1) {
						item[0] = itemArr.get(0).toString();
						item[1] = itemArr.get(1).toString();
						try {
							// Stores a local file path for the URL; on IOException the raw URL is
							// kept instead, and a null file leaves the slot null.
							File file = HttpUtil.urlToFile(itemArr.get(2).toString(), true);
							if (file != null) {
								item[2] = file.getAbsolutePath();
							}
						} catch (IOException e) {
							item[2] = itemArr.get(2).toString();
						}
						try {
							File file = HttpUtil.urlToFile(itemArr.get(3).toString(), true);
							if (file != null) {
								item[3] = file.getAbsolutePath();
							}
						} catch (IOException e) {
							item[3] = itemArr.get(3).toString();
						}
						// Keyed by id; a repeated id replaces the value but keeps its first
						// position in the LinkedHashMap.
						AreaMap.put(item[0], item);
					}
				}
				// The shared map is swapped in only after the whole array parses, so a JSON error
				// leaves the old map.
				Consts.AreaMap = AreaMap;
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}

	}

	public static void loginByQQ() throws JSONException, IOException {
		StringBuffer param = new StringBuffer();
		// The device id gets the decimal hashCode of deviceId, token and APP_ID appended, so a new
		// token gives a new id; a negative hash adds a '-'.
		String newDeviceId = AppBaseUtil.getDeviceId() + String.valueOf((AppBaseUtil.getDeviceId() + Globals.qqToken + BaseApplication.APP_ID).hashCode());
		param.append("deviceId=").append(newDeviceId).append("&qqToken=").append(Globals.qqToken).append("&appId=").append(BaseApplication.APP_ID);
		Log.d("LoginStr", "deviceId=" + newDeviceId + "&appId=" + BaseApplication.APP_ID);
		String requestStr = HttpUtil.post("notlogin/shanyouLogin.json", param.toString());
		JSONObject json = new JSONObject(requestStr);
		Log.d("LoginStr", requestStr);
		int state = json.getInt("state");
		// Unlike loginByDeviceId, this neither calls Globals.save nor updates room ownership.
		if (state == ST.ok.state) {
			Log.d("LoginStr", "更新用户信息");
			Globals.doUserInfo(json);
		}
	}

}
