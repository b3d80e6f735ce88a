/*
 * Sends chat messages as XMPP stanzas and keeps each one in a map of pending messages, keyed by
 * packet ID, so it can be sent again later. sendMessage(BaseChat) builds a one-to-one or group
 * stanza and passes it to sendMessage(Message), which records it and transmits it only while the
 * connection is authenticated. doResendMessage is meant to be called repeatedly. It re-sends
 * entries left idle for over a minute and drops them after too many attempts or too long a wait.
 */
package me.ixvera.chatbase.service;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.data.Chat;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class XMPPData {

	/**
	 * Keyed by packet ID. An entry is put here on the first send and stays until doResendMessage
	 * drops it or a caller removes it by key.
	 */
	public static final HashMap<String, MessageInfo> peddingMaps = new HashMap<String, MessageInfo>();

	private static final String TAG = "XMPPData";

	public static void sendMessage(BaseChat base) {
		Message msg = null;
		// A Chat is a one-to-one message. Any other BaseChat is treated as a group message.
		if (base instanceof Chat) {
			msg = new Message(base.jid + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
			// The delay extensions carry the message's creation time, so a message sent late still
			// shows when it was written. The receipt request asks the peer to acknowledge
			// delivery.
			DelayInformation delay = new DelayInformation(new Date(base.createAt));
			msg.addExtension(delay);
			msg.addExtension(new DelayInfo(delay));
			msg.addExtension(new DeliveryReceiptRequest());
			msg.setProperty("sessionId", ((Chat) base).sessionId);
		} else {
			// A group message goes out even when entering the room fails. The failure is only
			// logged.
			if (!MucChatService.enterRoomImpl(base.jid)) {
				Log.e(TAG, "房间状态不可用:" + base.jid);
			}
			// GROUP_DOMAIN is appended directly, with no "@" added, unlike the one-to-one address
			// above.
			msg = new Message(base.jid + IxveraSettings.GROUP_DOMAIN, Message.Type.groupchat);
			msg.setProperty("userId", Globals.userId);
			msg.setProperty("nick", Globals.getNickname());
		}
		msg.setProperty("msgType", base.msgType);
		// The packet ID comes from the chat record, so sending the same record again reuses the
		// same pending-map key.
		msg.setPacketID(base.pid);

		if (base.msgType == 3 || base.msgType == 4) {
			String[] x = base.msg.split("\n");
			String file = x[x.length - 1];
			if (!file.startsWith("http://")) {
				Log.e(TAG, "发送文件时出错，路径格式不对" + file);
				return;
			}
			msg.setBody(file);
		} else {
			msg.setBody(base.msg);
		}
		sendMessage(msg);
	}

	public static void sendMessage(Message message) {
		// A stanza with no ID is dropped, and so is one whose ID is already pending. Sending the
		// same ID twice therefore transmits it once.
		if (message.getPacketID() == null || message.getPacketID().length() <= 0 || peddingMaps.containsKey(message.getPacketID())) {
			return;
		}
		MessageInfo mi = new MessageInfo();
		mi.localTime = System.currentTimeMillis();
		mi.send = 0;
		mi.message = message;
		// The stanza is recorded before the connection is checked. An offline send stays queued,
		// and doResendMessage transmits it once authenticated, after the 60 s idle time has
		// passed.
		peddingMaps.put(message.getPacketID(), mi);
		if (IxveraXMPPConnect.isAuthenticated()) {
			IxveraXMPPConnect.conn.sendPacket(message);
		} else {
			Log.e(TAG, "发送MucMsg MSG 时XMPP 连接不可用");
		}
	}

	/**
	 * 重发和移除发送失败的消息
	 */
	public static void doResendMessage() {
		if (peddingMaps.size() == 0) {
			return;
		}
		HashSet<String> keys = new HashSet<String>();
		// The keys are copied first because entries are removed from the map during the loop.
		keys.addAll(peddingMaps.keySet());
		for (String key : keys) {
			MessageInfo m = peddingMaps.get(key);
			if (IxveraXMPPConnect.isAuthenticated() && System.currentTimeMillis() - m.localTime > 60 * 1000) {
				Log.w(TAG, "重发消息：时间间隔:" + (System.currentTimeMillis() - m.localTime) / 1000 + "s;重发次数：" + m.send);
				// localTime restarts on every resend, so the 15-minute test below counts from the
				// last attempt. The first send plus six resends happen before send reaches 6 and
				// the entry is dropped in that same pass. While offline there are no resends, so
				// an entry is dropped 15 minutes after its last send.
				m.localTime = System.currentTimeMillis();
				m.send++;
				if (m.message.getType() == Message.Type.groupchat) {

				}
				IxveraXMPPConnect.conn.sendPacket(m.message);
			}
			if (System.currentTimeMillis() - m.localTime > 15 * 60 * 1000 || m.send > 5) {
				Log.e(TAG, "移除不能发送的消息");
				peddingMaps.remove(key);
			}
		}
	}

	/**
	 * Pending record: time of the last send, the stanza itself, and how many resends have been
	 * made.
	 */
	public static class MessageInfo {
		long localTime;
		Message message;
		int send;
	}

}
