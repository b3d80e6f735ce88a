/*
 * Opens room screens and keeps the local room store in step with the server. downNewRooms and
 * downHotRooms each fetch a JSON array and save its rooms through MucRoom.saveMucRoom. Each of
 * them is rate-limited by its own static timestamp.
 */
package me.ixvera.chatbase.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Comparator;
import java.util.LinkedList;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.MucRoom;

import org.json.JSONArray;

public class MucRoomUtil {

	/**
	 * A null roomid opens the main tabs. Otherwise the room chat opens with the id as the "name"
	 * extra, and the notification with id roomid.hashCode() is cancelled.
	 */
	public static void enterRoom(Activity activity, String roomid) {
		if (roomid == null){
			Intent intent = new Intent(activity, IxveraSettings.TabsMainActivity);
	        activity.startActivity(intent); 
		}else{
			Intent intent = new Intent(activity, IxveraSettings.MUCRoomChat);
	        intent.putExtra("name", roomid);
	        activity.startActivity(intent);
	        // 清除创建通知
	        NotificationManager mNotificationManager;
	        mNotificationManager = (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);        
	        mNotificationManager.cancel(roomid.hashCode());
		}
        
	}

	private static long lastTime = 0;
	private static long topTime = 0;

	public static LinkedList<MucRoom> downNewRooms() throws Exception {

		LinkedList<MucRoom> list = null;
		// The timestamp is taken before the request, so a call within 10 s of the last attempt
		// returns null even if that attempt failed. Calls at 0 s, 5 s and 11 s run, skip and run.
		if (lastTime == 0 || (System.currentTimeMillis() - lastTime) > (1000 * 10)) {
			lastTime = System.currentTimeMillis();
		} else {
			return list;
		}

		String res = HttpUtil.post("notlogin/rooms.json",
				"roomId=" + Globals.maxRoomId +"");
		
		JSONArray array = new JSONArray(res);
		list = doMucRoom(array);
		if(array.length()>0){
			Globals.save();
		}
		return list;
	}

	public static void downHotRooms() {
		if (topTime == 0 || (System.currentTimeMillis() - topTime) > (1000 * 10)) {
			topTime = System.currentTimeMillis();
		} else {
			return;
		}

		String res;
		try {
			// Each element of this response is itself an array, unlike the objects that doMucRoom
			// reads; any failure is logged and swallowed.
			res = HttpUtil.post("hots.jspx", "",false);
			JSONArray array = new JSONArray(res);

			for (int i = 0; i < array.length(); i++) {
				JSONArray room = array.getJSONArray(i);
				MucRoom.saveMucRoom(room);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static LinkedList<MucRoom> doMucRoom(JSONArray rooms) {
		LinkedList<MucRoom> mucDatas = new LinkedList<MucRoom>();
		for (int i = 0; i < rooms.length(); i++) {
			try {
				MucRoom mr = MucRoom.saveMucRoom(rooms.getJSONObject(i));
				if (mucDatas != null) {
					// addFirst reverses the order: input a, b, c yields c, b, a. An element that
					// fails to save is skipped.
					mucDatas.addFirst(mr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mucDatas;
	}

	public static class EmployerComparator implements Comparator<MucRoom> {

		@Override
		@SuppressLint("UseValueOf")
		public int compare(MucRoom m1, MucRoom m2) {

			// Sorts by mucCount, highest first: counts 5 and 9 give 4, so the room with 9 comes
			// first.
			return m2.mucCount - m1.mucCount;

		}
	}

}
