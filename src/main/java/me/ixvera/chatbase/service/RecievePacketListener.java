/*
 * Entry point for incoming Smack packets, each of which is cast to Message. Error packets are
 * logged, and only code 406 is acted on. Group-room traffic goes to RecieveMucPacketDo and
 * everything else goes to RecieveChatPacketDo.
 */
package me.ixvera.chatbase.service;

import android.util.Log;

import me.ixvera.chatbase.IxveraSettings;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 接收XMPP数据包处理
 *
 */
public class RecievePacketListener implements PacketListener {
	static final String TAG = "RecievePacketListener";

	public RecievePacketListener() {
		super();
	}

	public static void doError406(Message msg) {
		String from = msg.getFrom();
		if (from.endsWith(IxveraSettings.GROUP_DOMAIN)) {
			from = from.replaceAll("[@].*$", "");
			// On a 406 error from the group domain, the client leaves the room before re-entering
			// it; errors from other senders are ignored.
			MucChatService.quitXmppRoomImpl(from);
			MucChatService.enterRoomImpl(from);
		}
	}

	/** 处理接收到的其他包数据 */
	@Override
	public void processPacket(Packet packet) {
		try {
			// A packet that is not a Message makes this cast throw, and the outer catch logs it.
			Message msg = (Message) packet;

			if (msg.getError() != null) {
				XMPPError err = msg.getError();
				Log.e(TAG, "===msg error:code=" + err.getCode() + ";" + msg.getBody() + ";from=" + msg.getFrom()
				           + ";to=" + msg.getTo());
				if (err.getCode() == 406) {
					doError406(msg);
				}
				return;
			}

			// A message counts as group traffic if its type is groupchat or its sender ends with
			// the group domain. The room path has its own catch, so a bad room message is logged
			// without reaching the outer handler.
			if (msg.getType() == Message.Type.groupchat || msg.getFrom().endsWith(IxveraSettings.GROUP_DOMAIN)) {
				// 圈子接收推送信息
				Log.d(TAG, "== muc room msg in:" + msg.getFrom() + "==" + msg.getBody() + "==" + msg.getPacketID());
				try{
					RecieveMucPacketDo.parsentMucRoomRecieve(msg);
				}catch(Exception e){
					e.printStackTrace();
					Log.e(TAG, "消息包分析出错:" + e.getMessage(), e);

				}
			} else {
				Log.d(TAG, "==chat msg in:" +  msg.getFrom() + "==" + msg.getBody() + "==" + msg.getPacketID());
				RecieveChatPacketDo.parsentChat(msg);
			}
		} catch (Exception e) {
			Log.e("RecievePacketListener", "== 接收错误消息，没有msgType:body=" + packet.getError() + ";PacketID="
			                               + packet.getPacketID());
			e.printStackTrace();
		}
	}
}
