/*
 * Stores one group-chat message, unique on pid. intentSave branches on sendok: an outgoing message
 * is sent through intentSave_send, a sent one gets its sendok updated by pid, and a received one
 * is either a control message (type 5 removal, types 6 and 7 move the room up or down and post an
 * event) or is stored. When stored, it updates the room, the conversation list, unread counts and
 * a notification. In rooms with category <= 0, a sender's nickname is a sequence number set by
 * updateSecretSeq before the first insert.
 */
package me.ixvera.chatbase.data;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedList;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.event.MucRoomUpDownEvent;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.service.NotificationUtil;
import me.ixvera.chatbase.utils.ChatUtils;
import me.ixvera.chatbase.utils.DataUtils;

public class Muc extends BaseChat {

    public static final String TABLE_NAME = "Muc";

    public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + Muc.TABLE_NAME);

    /**
     * 用户id
     */
    public String userId;
    /**
     * 昵称
     */
    public String nickName;

    @Override
    public void sendChatPacket() {
        // msgType 4 with sendok toSend or 3 goes through upload-and-send; everything else is
        // handed to MucChatService.
        if ((sendok == Enums.MsgState.toSend.val || sendok == 3) && msgType == 4) {
            ChatUtils.uploadAndSendChatMsg(this);
        } else {
            MucChatService.intent().sendPacket(this).start();
        }
    }

    public String getUserHead() {
        return Consts.getUserHead(userId);
    }

    @Override
    public synchronized void insert() {
        // Does nothing when a row with this pid exists. After inserting, it re-reads the row by
        // pid to copy the stored _id into this object.
        Muc msg = DataUtils.query(Muc.class, "pid=?", pid);
        if (msg == null) {
            MucRoom mucRoom = MucRoomDAO.findByRoomId(jid);
            if (mucRoom != null && mucRoom.category <= 0) {
                updateSecretSeq(jid, userId);
            }

            super.insert();
            Muc msg1 = DataUtils.query(Muc.class, "pid=?", pid);
            if (msg1 != null) {
                this._id = msg1._id;
            }
        }
    }

    /**
     * 普通保存
     */
    public void save() {
        if (this._id > 0) {
            this.update();
        } else {
            this.insert();
        }

    }

    @Override
    public void intentSave(boolean check_chatroom) {
        // Text longer than Consts.MAX_MSG_LENGTH is cut before any branch runs.
        if (this.msg != null && this.msg.length() > Consts.MAX_MSG_LENGTH) {
            this.msg = this.msg.substring(0, Consts.MAX_MSG_LENGTH);
        }
        if (sendok == Enums.MsgState.toSend.val) {
            // An outgoing message without text is logged and not sent.
            if (this.msg == null && sendok == Enums.MsgState.toSend.val) {
                Log.e(TABLE_NAME, "内容不能为空。" + DataUtils.toContentValues(this).toString());
                return;
            }

            MucRoom mucRoom = MucRoomDAO.findByRoomId(jid);
            boolean isPrivate = true;
            // A room that is not found counts as not private.
            if (mucRoom != null && mucRoom.category <= 0) {
                isPrivate = true;
            } else {
                isPrivate = false;
            }
            intentSave_send(true, isPrivate, check_chatroom, null);
        } else if (sendok == Enums.MsgState.sendOk.val) {
            //更新消息状态
            ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("sendok", this.sendok);
            // Only the sendok column changes, for the row with this pid.
            cr.update(CONTENT_URI, values, "pid=?", new String[]{this.pid});
        } else if (sendok == Enums.MsgState.receive.val) {
            if (msgType == 5) {//圈子已过期
                removeMsg();
            } else if (msgType == 6) {//置顶
                MucRoomDAO.uptime(jid);

                Consts.BUS.post(new MucRoomUpDownEvent(jid));
            } else if (msgType == 7) {//置后
                MucRoomDAO.downtime(jid);

                Consts.BUS.post(new MucRoomUpDownEvent(jid));
            } else if (this.msg == null && sendok == Enums.MsgState.toSend.val) {
                Log.e(TABLE_NAME, "内容不能为空。" + DataUtils.toContentValues(this).toString());
            } else {
                // Types 3 and 4 are converted with toLocalMsg before being stored.
                if (msgType == 3 || msgType == 4) {
                    this.msg = this.toLocalMsg();
                }

                // isInsert is true only for a pid not yet stored, so a repeated delivery adds 0 to
                // unread counts.
                boolean isInsert = false;
                Muc msg = DataUtils.query(Muc.class, "pid=?", pid);
                if (msg == null) {
                    isInsert = true;
                    MucRoom mucRoom = MucRoomDAO.findByRoomId(jid);
                    if (mucRoom != null && mucRoom.category <= 0) {
                        updateSecretSeq(jid, userId);
                    }

                    super.insert();
                } else {
                    isInsert = false;
                    this.update();
                }

                Contact.findByUserId(userId);

                MucRoom mucRoom = MucRoomDAO.findByRoomId(jid);
                if (mucRoom != null) {
                    mucRoom.update();
                    boolean isPrivate = false;
                    if (mucRoom != null && mucRoom.category <= 0) {
                        isPrivate = true;
                    } else {
                        isPrivate = false;
                    }
                    // When BaseApplication.isTopActivity() is false, a new message adds one to the
                    // list entry and the room's unread count. If the user owns the room or myInFlg
                    // is 1, a notification shows the count when above one, e.g. unread 3 gives
                    // "发来3条消息", else getNotification().
                    if (!BaseApplication.isTopActivity()) {
                        Msg msg2 = updateMsgList(this.userId, isInsert ? 1 : 0, Enums.ChatType.muc, false, isPrivate, null);
                        if (msg2 != null) {
                            mucRoom.unread = mucRoom.unread + (isInsert ? 1 : 0);
                        }
                        mucRoom.update();
                        if (mucRoom != null && (mucRoom.owner || mucRoom.myInFlg == 1)) {
                            NotificationUtil.mucroomNotification(mucRoom.description, mucRoom.roomId,
                                    "族[" + mucRoom.description + "]",
                                    mucRoom.unread > 1 ? "发来" + mucRoom.unread + "条消息" : getNotification());
                        }
                    } else {
                        //用户在聊天室且是本房间
                        ComponentName topActivity = BaseApplication.getTopActivity();

                        // While the MUCRoomChat screen is on top for this very room, the list
                        // entry is refreshed with 0 unread; any other screen counts the message as
                        // unread.
                        if (mucRoom.roomId.equals(Datas.CurentEnterRoomId) && topActivity != null
                                && IxveraSettings.MUCRoomChat != null
                                && topActivity.getClassName().equals(IxveraSettings.MUCRoomChat.getName())) {
                            updateMsgList(this.userId, 0, Enums.ChatType.muc, false, isPrivate, null);
                        } else {
                            Msg msg2 = updateMsgList(this.userId, isInsert ? 1 : 0, Enums.ChatType.muc, false, isPrivate, null);
                            if (msg2 != null) {
                                mucRoom.unread = mucRoom.unread + (isInsert ? 1 : 0);
                            }

                            mucRoom.update();
                        }
                    }
                }
                Globals.save();
            }

        }
    }

    public void removeMsg() {
        Log.i(TABLE_NAME, "圈子已过期！");
        String sql = "delete from Muc where jid=? and userId=?";
        DataUtils.exec(sql, jid, msg);
    }

    /**
     * A sender already seen in the room reuses the earlier nickname. A new sender gets the count
     * of distinct senders plus one: with 3 earlier senders the nickname is "4". It runs before the
     * insert, so the count excludes the new sender.
     */
    public void updateSecretSeq(String jid, String userId) {
        Muc secretNike = getSecretNike(jid, userId);
        if (secretNike == null) {
            String col = "count(distinct userId)+1";
            int seq = DataUtils.queryInt(Muc.CONTENT_URI, new String[]{col}, "jid=? ", jid);
            nickName = String.valueOf(seq);
        } else {
            this.nickName = secretNike.nickName;
        }
    }

    @Override
    public String[] dbUnique() {
        return new String[]{"pid"};
    }

    public static Muc getSecretNike(String roomId, String userId) {
        return DataUtils.query(Muc.class, "jid=? and userId=?", roomId, userId);
    }

    /**
     * Counts MucRoom rows with this roomId, not Muc messages.
     */
    public static int getUserNum(String roomId) {
        LinkedList<MucRoom> list = DataUtils.list(MucRoom.class, null, "roomId=?", roomId);
        return list.size();
    }

    public static Muc findByPid(String pid) {
        return DataUtils.query(Muc.class, "pid=?", pid);
    }

    public static Muc findByCreateAt(String jid, String createAt) {
        return DataUtils.query(Muc.class, " jid=? and createAt=?", jid, createAt);
    }
}
