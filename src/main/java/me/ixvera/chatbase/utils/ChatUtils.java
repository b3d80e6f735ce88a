/*
 * Opens the one-to-one chat screen and uploads the local file behind a chat message. After a
 * successful upload it rewrites the message to carry the uploaded URL, saves it, and hands it to
 * the matching chat service for sending.
 */
package me.ixvera.chatbase.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.service.SingleChatService;

public class ChatUtils {

	private static final String TAG = "ChatUtils";

	public static void startSingleChat(Activity activate, String userId, boolean stopAudio) {
		// With no session given, "0" is passed as the session ID.
		startSingleChat(activate, userId, "0", stopAudio);
	}

	public static void startSingleChat(Activity activate, String userId, String sessionId, boolean stopAudio) {
		Intent intent = new Intent(activate, SingleChatActivity_.class);
		intent.putExtra("userId", userId);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("stop", stopAudio);
		activate.startActivity(intent);
	}

	public static void uploadAndSendChatMsg(BaseChat chat) {
		String[] parts = chat.msg.split("\n");
		// The first line of msg is taken as the local path. "_small." becomes "." and every "?…"
		// query part is stripped, so "/s/a_small.jpg?w=1\n…" uploads "/s/a.jpg". The returned
		// success flag is ignored.
		uploadAndSendChatMsg(chat, new File(parts[0].replace("_small.", ".").replaceAll("[?][^?]*", "")), "");
	}

	public static boolean uploadAndSendChatMsg(BaseChat chat, File file, String appendParam) {
		Log.i(TAG, "upload:" + chat.msg + "?[[" + appendParam + "]]==>" + file.getAbsolutePath() + ";" + file.length());
		// At most six attempts. Only an unavailable network waits 3 s; an exception retries at
		// once, from the msg as it came in. After six failed uploads chat is left unchanged.
		String msg = chat.msg;
		for (int i = 0; i < 6; i++) {
			try {
				if (NetUtil.networkCheck()) {
					String url = HttpUtil.upload(file, Consts.UpProgress.setFile(file), 0, 0, appendParam);
					chat.msg = msg + "\n" + url + msg.replaceAll("^[^?]*", "");
					Log.i(TAG, "upload result:" + chat.msg);
					// The record is saved with the URL before the service sends it, so the stored
					// and sent text agree.
					chat.update();
					if (chat instanceof Chat) {
						SingleChatService.intent().sendPacket((Chat) chat).start();
					} else {
						MucChatService.intent().sendPacket((Muc) chat).start();
					}
					return true;
				} else {
					Log.e(TAG, "上传文件失败。网络不可用" + i);
					Thread.sleep(3000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static void clearAllLocalUnusedFile() {
	}

}
