/*
 * Raw-SQL and query helpers for Muc rows addressed by pid or by jid plus createAt: set the send
 * state, overwrite createAt with a submitted time, and look up single messages.
 */
package me.ixvera.chatbase.data;

import me.ixvera.chatbase.utils.DataUtils;

public class MucDAO {

    /**
     * 接收信息发送状态
     *
     * @param pid
     * @param status
     */
    public static void updateSendOK(String pid, int status) {
        String sql = "update Muc set sendok=? where pid=?";
        DataUtils.exec(sql, status, pid);
    }

    /**
     * createAt is passed as a string argument and compared with the stored column value.
     */
    public static Muc findByJidAndDate(String jid, String createAt) {
        return DataUtils.query(Muc.class, "jid=? and createAt=?", jid, createAt);
    }

    public static void updateCreateAtByPid(String pid, long submitedAt) {
        String sql = "update Muc set createAt=? where  pid=?";
        DataUtils.exec(sql, submitedAt, pid);
    }

    public static Muc findByPid(String pid) {
        return DataUtils.query(Muc.class, "pid=?", pid);
    }
}
