/*
 * Base of message rows, with the shared send path and helpers for the message list and voice
 * clips. intentSave_send stamps and stores an outgoing row, refreshes its list entry through
 * updateMsgList, then calls the subclass's sendChatPacket. The voice helpers take the first line
 * of msg as the source; a remote clip is fetched through HttpUtil.urlToFile before SpeexPlay plays
 * the local file.
 */
package me.ixvera.chatbase.data;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.commons.image.ImageResize;
import me.ixvera.chatbase.event.NewMsgEvent;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.SpeexPlay;

/**
 * A chat message row shared by one-to-one (Chat) and group (Muc) messages. Serializable because
 * it travels as an Intent extra; _id is not carried, so updates after transit go by pid.
 */
public abstract class BaseChat extends DataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "BaseChat";

    /**
     * Chat: the peer's userId; Muc: the bare room id.
     */
    public String jid;
    /**
     * 消息包id，唯一
     */
    public String pid;
    /**
     * Text, "path?type=0&time=N" for voice, "small\nbig" for images; an uploaded file adds a
     * "\nhttp://..." line.
     */
    public String msg;
    /**
     * 0 text, 3 image, 4 voice, 5 kick, 6 up, 7 down
     */
    public int msgType;
    /**
     * 0 to send, 1 sent, 2 received, 3 sending, 4 failed
     */
    public int sendok;
    /**
     * 消息时间（毫秒）
     */
    public long createAt;

    public abstract void sendChatPacket();

    public abstract void intentSave(boolean checkChatroom);

    /**
     * Stores an outgoing message as sending (3), puts it at the top of the message list and sends
     * it.
     */
    public void intentSave_send(boolean save, boolean isPrivate, boolean checkChatroom, String roomId) {
        // A time already set is kept; only 0 takes the current clock.
        if (createAt == 0) {
            createAt = System.currentTimeMillis();
        }
        // State 3 is set before saving, so both the stored row and sendChatPacket see it; Chat
        // checks this 3 to send voice through the upload path.
        sendok = 3;
        if (save) {
            // A row with this pid already present is updated, so a second call for the same pid
            // does not insert a duplicate.
            if (DataUtils.queryCont(getClass(), "pid=?", pid) > 0) {
                update();
            } else {
                insert();
            }
        }
        // A group row's list entry is keyed by its userId, a one-to-one row's by the peer jid.
        String peer = this instanceof Muc ? ((Muc) this).userId : jid;
        // With num 0 and fromMe true, your own messages add no unread count and raise no
        // NewMsgEvent.
        updateMsgList(peer, 0, this instanceof Muc ? Enums.ChatType.muc : Enums.ChatType.chat, true, isPrivate, roomId);
        sendChatPacket();
    }

    /**
     * Updates the conversation list entry of this message and adds num to its unread count. For a
     * group message the entry is that of the room (null when the room is unknown).
     */
    public Msg updateMsgList(String userId, int num, Enums.ChatType chatType, boolean fromMe, boolean isPrivate, String roomId) {
        Msg m = new Msg();
        m.userId = userId;
        m.chatType = chatType.val;
        m.msg = getNotification();
        if (chatType == Enums.ChatType.muc) {
            // For a group row, jid is the room id, so the room supplies the entry's name and icon.
            MucRoom room = MucRoomDAO.findByRoomId(jid);
            if (room == null) {
                Log.e(TAG, "no room " + jid);
                // Nothing is saved for an unknown room.
                return null;
            }
            m.roomId = jid;
            m.roomName = room.description;
            m.icon = room.lastImg;
        } else {
            m.roomId = roomId;
        }
        m.save(num, fromMe, isPrivate);
        // Only incoming one-to-one messages raise NewMsgEvent, which carries the entry's unread
        // count after save.
        if (!fromMe && chatType == Enums.ChatType.chat) {
            NewMsgEvent evt = new NewMsgEvent();
            evt.fromUserId = userId;
            evt.unread = m.unread;
            Consts.BUS.post(evt);
        }
        return m;
    }

    /**
     * Text shown in the message list and notifications.
     */
    public String getNotification() {
        if (msgType == 3) {
            return "[图片]";
        } else if (msgType == 4) {
            return "[语音]";
        }
        return msg;
    }

    /**
     * Turns a received file URL into the stored form: an image becomes "small\nbig", a voice
     * URL is kept with its "?time=" query.
     */
    public String toLocalMsg() {
        if (msgType == 3) {
            return ImageResize.getSmallImage(msg) + "\n" + msg;
        }
        return msg;
    }

    /**
     * The voice clip source: the first line of msg (the local recording, or a received URL).
     */
    private String getAudioSrc() {
        // split keeps the whole string when there is no line break, so a bare path is its own
        // source.
        return msg.split("\n")[0];
    }

    /**
     * The local file that SpeexPlay plays for this clip (its cacheSrcPath).
     */
    public String getAudioFile() {
        String src = getAudioSrc();
        if (src.startsWith("http://")) {
            try {
                // On an IOException the code falls through to the return below, which yields the
                // URL with its query stripped.
                return HttpUtil.urlToFile(src, false).getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Drops the query, e.g. "/sd/a.spx?type=0&time=5" gives "/sd/a.spx".
        return src.replaceAll("[?].*$", "");
    }

    /**
     * The clip length in seconds: the "time" query parameter of the voice source.
     */
    public String getAudioTime() {
        // e.g. "/sd/a.spx?type=0&time=5" gives "5"; the result is null when the source has no time
        // parameter.
        return Uri.parse(getAudioSrc()).getQueryParameter("time");
    }

    /**
     * Plays (or pauses) the voice clip, downloading it first when it is remote.
     */
    public void play() {
        String src = getAudioSrc();
        if (src.startsWith("http://")) {
            try {
                File file = HttpUtil.urlToFile(src, true);
                // A file missing after the call counts as a failed download, and nothing plays.
                if (!file.exists()) {
                    Log.e(TAG, "audio download failed " + src);
                    return;
                }
                SpeexPlay.decode(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            SpeexPlay.decode(src);
        }
    }
}
