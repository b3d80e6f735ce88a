/*
 * Static helpers that read, update and delete Chat rows by pid.
 */
package me.ixvera.chatbase.data;

import android.content.ContentResolver;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.utils.DataUtils;

public class ChatDAO {

    /**
     * Sets sendok for the message with this pid.
     */
    public static void updateSendOK(String pid, int status) {
        // Runs as raw SQL through DataUtils.exec, not through the Chat content URI that delete
        // uses.
        String sql = "update Chat set sendok=? where pid=?";
        DataUtils.exec(sql, status, pid);
    }

    public static Chat findByPid(String pid) {
        return DataUtils.query(Chat.class, "pid=?", pid);
    }

    /**
     * Deletes the message with this pid; observers of the Chat table are notified.
     */
    public static int delete(String pid) {
        ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
        // Returns the number of rows deleted, 0 for an unknown pid.
        return cr.delete(Chat.CONTENT_URI, "pid=?", new String[]{pid});
    }
}
