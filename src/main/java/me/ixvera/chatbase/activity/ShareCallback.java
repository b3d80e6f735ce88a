/*
 * The landing screen for shared links and share intents. It takes a room name from the "name"
 * query parameter of the intent's data URI, or else from the "name" extra. It looks for a MucRoom
 * whose endtime is later than now, first by roomId and then by description. It enters that room if
 * found, and otherwise opens the main tabs screen. It finishes itself in every branch.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.MucRoomUtil;

/**
 * 社交平台分享的Callback
 */
public class ShareCallback extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String roomName = null;
        try {

            // Any exception while reading the URI is swallowed, leaving roomName null so the extra
            // is tried next.
            if (getIntent().getData() != null) {
                roomName = getIntent().getData().getQueryParameter("name");
            }
        } catch (Exception e) {
        }
        if (roomName == null)
            roomName = getIntent().getStringExtra("name");

        // 如果有name，则其为房间名，则进入此房间，没有name的则直接打开app
        if (roomName != null) {
            Log.i("android:scheme", "----share call back:room=" + roomName);
            // The current time in milliseconds is written into the SQL text, so only rooms with
            // endtime later than now match. The name itself is bound as an argument.
            MucRoom room = DataUtils.query(MucRoom.class,
                    "roomId=? and endtime>" + System.currentTimeMillis(), roomName);
            if (room == null)
                room = DataUtils.query(MucRoom.class,
                        "description=? and endtime>" + System.currentTimeMillis(), roomName);

            if (room != null)
                MucRoomUtil.enterRoom(this, room.roomId);
            else {
                Intent intent = new Intent(this, IxveraSettings.TabsMainActivity);
                startActivity(intent);
            }
            // Reached both after entering the room and after falling back to the main tabs.
            finish();
        } else {
            Log.i("android:scheme", "share app back");
            //点击分享图标的直接打开
            Intent intent = new Intent(this, IxveraSettings.TabsMainActivity);
            startActivity(intent);
            finish();
        }
    }
}
