/*
 * Holds one entry of the conversation list, unique on chatType, userId and roomId, with the last
 * message text and an unread count. save prefixes the text by sender kind, then merges into the
 * existing entry with the same key, adding num to its unread count, or inserts a new one. insert
 * posts the entry on Consts.BUS before storing it, and the display helpers pick title and icon
 * from chatType and roomId.
 */
package me.ixvera.chatbase.data;

import android.net.Uri;

import com.umeng.common.Log;

import java.util.List;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.utils.DataUtils;

public class Msg extends DataBean {

    public static final String TABLE_NAME = "Msg";

    public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + Msg.TABLE_NAME);

    /**
     * 聊天室id
     */
    public String roomId;
    /*
     * 显示名称
	 */
    public String roomName;
    /**
     * 未读数
     */
    public int unread;
    /**
     * 昵称
     */
    public String nickName;
    /**
     * 服务器上的id
     */
    public String userId;

    /**
     * 头像
     */
    public String icon;

    /**
     * 显示拍序
     */
    public int orderId;
    /**
     * 最后一条消息
     */
    public String msg;

    /**
     * 消息时间
     */
    public long createAt;//落库时间

    /**
     * 聊天类型
     */
    public int chatType;

    /**
     * Order of choice: a muc chat shows roomName; otherwise a roomId longer than one character
     * gives the fixed label; then roomName, a non-blank nickName, and finally the default
     * nickname.
     */
    public String getMsgListTitle() {
        if (chatType == Enums.ChatType.muc.val) {
            return roomName;
        } else if (roomId != null && roomId.length() > 1) {
            return "来自绝密区";
        } else if (roomName != null) {
            return roomName;
        } else if (nickName != null && nickName.trim().length() > 0) {
            return nickName;
        } else {
            return Consts.DEFAULT_NICKNAME;
        }
    }

    @Override
    public String[] dbUnique() {
        return new String[]{"chatType", "userId", "roomId"};
    }

    public static List<Msg> getUnreadMsg() {
        return DataUtils.list(Msg.class, null, "unread>0", null);
    }

    public String getIcon() {
        if (chatType == Enums.ChatType.muc.val) {
            return icon.startsWith("http://") ? icon : (icon.startsWith("/") ? "file://" + icon : "assets://pics/" + icon);
        } else if (roomId != null && roomId.length() > 1) {
            return "assets://pics/p912499016.jpg";
        } else {
            return Consts.getUserHead(userId);
        }
    }

    public String getRoomId() {
        // A null or empty roomId becomes "0", so chat entries are stored and queried with the same
        // room key.
        return roomId != null && roomId.length() >= 1 ? roomId : "0";
    }

    /**
     * 保存
     *
     * @param num
     * @param fromMe
     * @param isPrivate
     */
    public void save(int num, boolean fromMe, boolean isPrivate) {
        Log.d("Msg", "roomId=" + roomId + "chatType" + chatType);

        createAt = System.currentTimeMillis();
        Contact cnt = Contact.findByUserId(userId);
        nickName = cnt.getNickname();

        if (fromMe) {
            this.msg = "我:" + msg;
        } else if (chatType == Enums.ChatType.chat.val && roomId != null && roomId.length() > 1) {
            this.msg = "绝密闪友:" + msg;
        } else if (chatType == Enums.ChatType.muc.val) {
            MucRoom room = MucRoomDAO.findByRoomId(roomId);
            if (room.category < 1) {
                this.msg = "绝密闪友:" + msg;
            } else
                this.msg = this.nickName + ":" + msg;
        } else {
            this.msg = this.nickName + ":" + msg;
        }
        // A new object first looks for a stored entry: chat types match on userId, chatType and
        // normalized roomId, and other types on roomId and chatType. Example: stored unread 2 and
        // num 1 give unread 3, and the stored _id is reused for update.
        if (_id == 0) {
            Msg mr = null;
            if (chatType == Enums.ChatType.chat.val) {
                String rid = getRoomId();
                this.roomId = rid;
                mr = DataUtils.query(Msg.class, "userId=? and chatType=? and roomId=?", String.valueOf(this.userId), String.valueOf(this.chatType), rid);
            } else {
                mr = DataUtils.query(Msg.class, "roomId=? and chatType=?", getRoomId(), String.valueOf(this.chatType));
            }
            if (mr == null) {
                unread = unread + num;
                insert();
            } else {
                this._id = mr._id;
                unread = mr.unread + num;
                update();
            }
        } else {
            unread = unread + num;
            update();
        }
        // The global unread count is refreshed only when this save added unread messages.
        if (num > 0) {
            Globals.updateMsgUnread();
        }
    }

    public String getNickname() {
        return nickName;
    }

    @Override
    public void insert() {
        // Subscribers on the bus receive the entry before it is written.
        Consts.BUS.post(this);
        super.insert();
    }

    /**
     * 更新昵称
     *
     * @param nickname
     */
    public void updateNickname(String nickname) {
        // Only a message text starting with the old nickname and a colon is rewritten: "Ann:hi"
        // with new nickname "Bo" becomes "Bo:hi". msg must be non-null.
        if (msg.startsWith(this.nickName + ":")) {
            msg = nickname + msg.substring(this.nickName.length());
        }
        this.nickName = nickname;
        update();
    }

}
