/*
 * A one-to-one row stored through the Chat table URI, with pid as its unique key. intentSave acts
 * on sendok: a row still to send goes through BaseChat.intentSave_send, while a sent row only has
 * its sendok updated by pid. sendChatPacket then either uploads a voice clip first or sends
 * directly through SingleChatService.
 */
package me.ixvera.chatbase.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.ChatUtils;
import me.ixvera.chatbase.utils.DataUtils;

/**
 * One-to-one message row. pid is unique per message.
 */
public class Chat extends BaseChat {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "Chat";

    public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + Chat.TABLE_NAME);

    /**
     * 0 for the public chat, a session id for a private session.
     */
    public long sessionId;

    @Override
    public void sendChatPacket() {
        // Voice in sendok state 0 or 3 is uploaded first; everything else is sent directly.
        if ((sendok == Enums.MsgState.toSend.val || sendok == 3) && msgType == 4) {
            ChatUtils.uploadAndSendChatMsg(this);
        } else {
            SingleChatService.intent().sendPacket(this).start();
        }
    }

    @Override
    public synchronized void insert() {
        Chat chat = DataUtils.query(Chat.class, "pid=?", pid);
        if (chat == null) {
            super.insert();
            Chat chat1 = DataUtils.query(Chat.class, "pid=?", pid);
            if (chat1 != null) {
                this._id = chat1._id;
            }
        }
    }

    @Override
    public void intentSave(boolean checkChatroom) {
        if (sendok == Enums.MsgState.toSend.val) {
            // A session id above 0 marks the conversation private and becomes the roomId of its
            // list entry.
            intentSave_send(true, sessionId > 0, checkChatroom, String.valueOf(sessionId));
        } else if (sendok == Enums.MsgState.sendOk.val) {
            ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("sendok", this.sendok);
            // Going through the resolver lets observers of the Chat URI see the change, since
            // DataProvider.update notifies them.
            cr.update(CONTENT_URI, values, "pid=?", new String[]{this.pid});
        }
    }

    @Override
    public String[] dbUnique() {
        return new String[]{"pid"};
    }
}
