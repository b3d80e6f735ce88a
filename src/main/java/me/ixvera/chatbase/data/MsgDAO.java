/*
 * Resets the unread count of the conversation entry matching userId, chatType and roomId, then
 * refreshes the global unread count.
 */
package me.ixvera.chatbase.data;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.utils.DataUtils;

public class MsgDAO {

    /**
     * 清空消息未读
     *
     * @param userId
     * @param chatType
     * @param roomId
     */
    public static void clearUnread(String userId, int chatType, String roomId) {
        String sql = "update Msg set unread=0 where userId=? and chatType=? and roomId=?";
        DataUtils.exec(sql, userId, chatType, roomId);
        Globals.updateMsgUnread();
    }
}
