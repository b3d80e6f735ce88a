/*
 * Turns a group-room XMPP message into a Muc record, reading the sender from the "userId"
 * property. Messages from the current user are marked sent and removed from the pending map. A
 * msgType of 5 is handled as a kick. Other messages are posted as RecieveMuc, and all non-kick
 * messages are saved with intentSave(true).
 */
package me.ixvera.chatbase.service;

import android.util.Log;

import java.io.IOException;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.event.KickingEvent;
import me.ixvera.chatbase.event.RecieveMuc;
import me.ixvera.chatbase.utils.DataUtils;

import org.jivesoftware.smack.packet.Message;

public class RecieveMucPacketDo {
	public static void parsentMucRoomRecieve(Message message) throws IOException {
		String userId = (String) message.getProperty("userId");
		Object msgType = message.getProperty("msgType");
		if (msgType == null) {
			Log.i("RecievePacketListener", "接收圈子消息,消息格式有误。【msgType】为空;from=" + message.getFrom() + ";body="
			                               + message.getBody() + ";to=" + message.getTo() + ";PacketID="
			                               + message.getPacketID());
		} else {
			Muc muc = new Muc();
			muc.msgType = (int) msgType;
			muc.pid = message.getPacketID();
			muc.msg = message.getBody();
			Object date = message.getProperty("date");
			if (date != null) {
				try {
					// A date that is not a numeric string falls back to the current time, as does
					// a missing date.
					muc.createAt = Long.parseLong((String) date);
				} catch (Exception e) {
					muc.createAt = System.currentTimeMillis();
				}
			} else {
				muc.createAt = System.currentTimeMillis();
			}
			if (Globals.userId.equals(userId)) {
				muc.sendok = Enums.MsgState.sendOk.val;
				XMPPData.peddingMaps.remove(muc.pid);
			} else {
				muc.jid = message.getFrom().replaceAll("[@].*$", "");
				// 踢出消息, 与普通群室独立出来
				if (muc.msgType == 5) {
					if (Globals.userId.equals(muc.msg)) {
						MucRoom mucRoom = MucRoomDAO.findByRoomId(muc.jid);
						if (mucRoom != null) {
							mucRoom.delete();
						}
					}
					DataUtils.exec("delete from Muc where jid=? and userId=?", muc.jid, muc.msg);
					Consts.BUS.post(new KickingEvent(muc.jid, muc.msg));
					return;
				}
				muc.sendok = Enums.MsgState.receive.val;
				muc.userId = userId;

				Consts.BUS.post(new RecieveMuc(muc));
			}
			muc.intentSave(true);
		}
	}
}
