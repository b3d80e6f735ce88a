/*
 * Handles the one-to-one XMPP messages that the listener passes to parsentChat, sorting each into
 * one of three paths. A subject of "8" carries an online-user payload that is posted on the event
 * bus. A message with no packet id is treated as the server's receipt for a message this client
 * sent. Anything else is an incoming chat message. Receipts mark the stored Chat row as sent and
 * clear its entry from XMPPData.peddingMaps. Incoming messages are de-duplicated by packet id,
 * stored, added to the message list, and then either shown in the open chat or raised as a
 * notification.
 */
package me.ixvera.chatbase.service;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import java.io.IOException;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatDAO;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.ChatSendOKEvent;
import me.ixvera.chatbase.event.OnlineUser;
import me.ixvera.chatbase.utils.LangUtil;

import org.jivesoftware.smack.packet.Message;

/*
 * 接收XMPP单聊信息数据包处理-服务器返回的报文应答和客户端主动发送的报文
 * 
 */
public class RecieveChatPacketDo {
    private static final String TAG = "RecieveChatPacketDo";
    /** 分析收到的XMPP消息 */
	public static void parsentChat(Message msg) throws IOException {
		String subject = msg.getSubject();

        // The subject check runs first, so a message with subject "8" is never stored or
        // acknowledged, even when it has no packet id.
        if (subject != null && subject.equals("8")){
            Log.i(TAG,msg.getBody());
            Consts.BUS.post(new OnlineUser(msg.getBody()));
        }else if (msg.getPacketID() == null)
            recieveReplyChatMsg(msg);
		// 接收普通用户消息
		else
			recieveChatMsg(msg);
	}
	/** 一对一消息回应 */
	private static void recieveReplyChatMsg(Message msg) {
		Log.e("RecievePacketListener", "一对一消息回应:" + msg.getBody() + ";from=" + msg.getFrom() + ";to=" + msg.getTo() + ";subject=" + msg.getSubject());
		//一对一消息回应
		if (msg.getFrom().equals(IxveraSettings.OPENFIRE_DOMAIN)) {
			String subj = msg.getSubject();
			ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
			ContentValues values = new ContentValues();
			values.put("sendok", 1);
			if (subj != null) {
				// The subject is expected in the form "anything;digits", and group 1 takes the
				// digits after the first semicolon, e.g. "ok;12345" gives "12345". That value
				// becomes both the stored createAt and the time in ChatSendOKEvent, while the body
				// carries the packet id of the acknowledged message.
				String date = LangUtil.reg(subj, "[^;]*;(\\d+)", 1);
				values.put("createAt", date);
				String pid = msg.getBody();

				cr.update(Chat.CONTENT_URI, values, "pid=?", new String[]{pid});
				XMPPData.peddingMaps.remove(pid);
				Consts.BUS.post(new ChatSendOKEvent(pid, Long.parseLong(date)));
			}
		}
	}

	private static void recieveChatMsg(Message msg) {
		// Keeps only the user part of the sender address, e.g. "alice@host/res" becomes "alice".
		String from = msg.getFrom().replaceAll("[@].*$", "");
		//收发一对一消息
		String body = msg.getBody();
		if (body != null && body.trim().length() > 0) {
			toMeMsg(msg, from);
		} else {
			Log.e(TAG, "------未知消息结构：------" + body);
		}
	}

	/** 接收自己信息 */
	private static void toMeMsg(Message msg, String from) {
		Object msgType = msg.getProperty("msgType");
		//如果收到的接受数据包没有msgType这个元素
		if (msgType == null) {
			Log.e(TAG, "== 接收错误消息，没有msgType:body=" + msg.getBody() + ";PacketID=" + msg.getPacketID());
		} else {
			// A packet id already in the database means the message was delivered before, so it is
			// logged and not stored, listed or announced again.
			Chat chat = ChatDAO.findByPid(msg.getPacketID());
			if (chat != null) {
				Log.w(TAG, "接收重复消息" + msg.getBody() + ";PacketID=" + msg.getPacketID());
			} else {
				chat = new Chat();
				chat.msgType = (int) msg.getProperty("msgType");

                try{
                    // A sessionId property that is missing, or not a Long, falls back to 0; the
                    // catch covers a failed cast.
                    Object sessionId = msg.getProperty("sessionId");
                    if (sessionId != null)
                        chat.sessionId = (long) sessionId;
                    else
                        chat.sessionId = 0L;
                }catch (Exception ex){
                    chat.sessionId = 0L;
                }

				chat.jid = from;
				chat.pid = msg.getPacketID();
				chat.msg = msg.getBody();
				// The date property must be a numeric string; otherwise the cast or parse throws
				// and the message is not stored.
				chat.createAt = Long.parseLong((String) msg.getProperty("date"));
				chat.sendok = Enums.MsgState.receive.val;

				if (chat.msgType == 3 || chat.msgType == 4) {
					chat.msg = chat.toLocalMsg();
				}

				chat.insert();
                ComponentName top = BaseApplication.getTopActivity();
                // The message belongs to the open conversation only if its sender is
                // Datas.CurrentChatUserId and the top activity is SingleChatActivity_. That branch
                // passes 0 as the second updateMsgList argument, where the other branch passes 1,
                // and raises no notification.
                if (chat.jid.equals(Datas.CurrentChatUserId)  && top != null && SingleChatActivity_.class.getName().equals(top.getClassName())){
					chat.updateMsgList(chat.jid, 0, Enums.ChatType.chat, false, false, String.valueOf(chat.sessionId));

                    Log.w(TAG,"msg in. chat on.msg="+msg);
                }
				else {
					Msg lastMsg = chat.updateMsgList(chat.jid, 1, Enums.ChatType.chat, false, false, String.valueOf(chat.sessionId));
					if (!BaseApplication.isTopActivity()) {
                        Log.w(TAG,"msg in. notification.msg="+msg);
						// With more than one unread message the text is a count, e.g. unread 3
						// gives "发来3条消息"; otherwise it is the message's own notification text.
						NotificationUtil.chat(chat.jid, lastMsg.nickName, lastMsg.unread > 1 ? "发来" + lastMsg.unread + "条消息" : chat
								.getNotification());
					}else{
                        Log.w(TAG,"msg in. other page.msg="+msg);
                    }
				}
				Globals.save();

                Consts.BUS.post(chat);
			}
		}
	}
}
