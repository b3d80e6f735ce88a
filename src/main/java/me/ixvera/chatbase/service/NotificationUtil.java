/*
 * Builds and posts status-bar notifications for incoming one-to-one and group messages, but only
 * when BaseApplication.isTopActivity() reports false. Both public methods follow the same steps.
 * They set the title and text, then create a PendingIntent whose request code is the hashCode of
 * the peer or room id, and that same hashCode is the notification id. Sound and vibration defaults
 * are applied only when needSound passes. Because lastPlaySound is a single static timestamp, a
 * chat notification and a room notification within the same minute share one throttle, so only the
 * first of them gets sound or vibration. A later notification with the same id replaces the
 * earlier one.
 */
package me.ixvera.chatbase.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.ShareCallback;
import me.ixvera.chatbase.activity.SingleChatActivity_;

public class NotificationUtil {
    private static final String TAG = "NotificationUtil";
    /**
     * Wall-clock time in milliseconds of the last notification that was allowed to make sound; it
     * starts at 0, so the first call to needSound always passes.
     */
    private static long lastPlaySound = 0;
    /** 一分钟内只播放一次提示音 */
    private static boolean needSound(){
        // Example: last sound at t=100000 ms and now at 130000 ms gives a difference of 30000,
        // which is under 60000, so there is no sound and the timestamp stays unchanged; at 160000
        // the check passes and the timestamp moves to 160000. Only a passing call updates the
        // timestamp, so the window runs from the last sound, not from the last notification.
        if (System.currentTimeMillis() - lastPlaySound < 60 * 1000){
            return false;
        }
        else {
            lastPlaySound = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Posts a notification for a one-to-one message from userId; tapping it opens
     * SingleChatActivity_ with that id as the "userId" extra. It returns without posting when the
     * app is in the foreground.
     */
    public static void chat(String userId, String tit, String cont) {

                if (BaseApplication.isTopActivity()){
                    return;
                }

                String url = Consts.getUserHead(userId);
                Log.i(TAG, url);
                ImageSize targetSize = new ImageSize(80, 80);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.context)
                        .setContentTitle(tit)
                        .setContentText(cont);

                try {
                    // Loads the sender's avatar synchronously at 80x80, so this call blocks its
                    // thread until the image arrives; a failure is only printed, and the
                    // notification is posted without a large icon.
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url, targetSize);
                    mBuilder.setLargeIcon(bitmap);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                mBuilder.setSmallIcon(IxveraSettings.R_drawable_logo);
                mBuilder.setTicker(tit);
                mBuilder.setNumber(1);
                mBuilder.setAutoCancel(false);

                Intent ent = new Intent(BaseApplication.context, SingleChatActivity_.class);
                ent.putExtra("userId", userId);
                // The request code is the notification id, so each sender keeps its own
                // PendingIntent; FLAG_UPDATE_CURRENT replaces only that sender's extras.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                BaseApplication.context,
                                userId.hashCode(),
                                ent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);

                // getNotification builds the Notification; its defaults, LED fields and flags are
                // then set directly on that object rather than through the builder.
                Notification nof = mBuilder.getNotification();
                if (needSound()) {
                    // The three checks run in order, so when both settings are 0 the last line
                    // replaces SOUND and then VIBRATE with DEFAULT_ALL; if neither setting is 0,
                    // defaults is left as the builder set it.
                    if (Globals.notifyVoice == 0) nof.defaults = Notification.DEFAULT_SOUND;
                    if (Globals.notifyShake == 0) nof.defaults = Notification.DEFAULT_VIBRATE;
                    if (Globals.notifyVoice == 0 && Globals.notifyShake == 0) nof.defaults = Notification.DEFAULT_ALL;
                }

                nof.ledARGB = Color.BLUE;
                nof.ledOffMS = 0;
                nof.ledOnMS = 1;
                nof.flags |= Notification.FLAG_SHOW_LIGHTS;
                // Uses the same value as the PendingIntent request code, giving one notification
                // slot per sender: a second message from the same user updates the existing
                // notification instead of adding another.
                int nid = userId.hashCode();
                nof.flags |= Notification.FLAG_AUTO_CANCEL;

                Log.i(TAG, "通知内容：url=" + url + ";tit=" + tit + ";cont=" + cont + ";nof.defaults=" +nof.defaults + ";nid=" + nid);

                mNotificationManager.notify(nid,
                        nof);
    }

    /**
     * Room counterpart of chat. No avatar is loaded, the tap target is ShareCallback with the room
     * name as the "name" extra, and roomId.hashCode() serves as both the request code and the
     * notification id. Nothing is posted when the app is in the foreground.
     */
    public static void mucroomNotification(String roomName, String roomId, String tit, String cont){
        if (!BaseApplication.isTopActivity()) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.context)
                    .setSmallIcon(IxveraSettings.R_drawable_logo)
                    .setContentTitle(tit)
                    .setContentText(cont);
            mBuilder.setTicker(tit);
            mBuilder.setNumber(1);
            mBuilder.setAutoCancel(false);

            Intent ent = new Intent(BaseApplication.context, ShareCallback.class);
            ent.putExtra("name",roomName);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(BaseApplication.context, roomId.hashCode(), ent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification nof = mBuilder.getNotification();
            if (needSound()) {
                if (Globals.notifyVoice == 0) nof.defaults = Notification.DEFAULT_SOUND;
                if (Globals.notifyShake == 0) nof.defaults = Notification.DEFAULT_VIBRATE;
                if (Globals.notifyVoice == 0 && Globals.notifyShake == 0) nof.defaults = Notification.DEFAULT_ALL;
            }

            nof.ledARGB = Color.BLUE;
            nof.ledOffMS = 0;
            nof.ledOnMS = 1;
            nof.flags |= Notification.FLAG_SHOW_LIGHTS;

            mNotificationManager.notify(roomId.hashCode(), nof);
        }
    }
}
