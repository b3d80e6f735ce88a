/*
 * Carries out group-chat work over the shared XMPP connection held in IxveraXMPPConnect: joining
 * and leaving rooms, kicking users, sending room notices and up/down votes, resending recent
 * pending room messages from the database, and downloading room lists. Each @ServiceAction method
 * is reached through the generated MucChatService_ subclass, which maps an intent action to the
 * call; the static *Impl methods can also be called directly. Three static collections hold state
 * shared by these calls: joins awaiting confirmation keyed by packet id, rooms already joined, and
 * messages queued because their room was not yet joined. enterRoomImpl only sends the join
 * presence, so whether a join succeeded is not known when it returns.
 */
package me.ixvera.chatbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.MucRoomUtil;
import me.ixvera.chatbase.utils.NetUtil;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCInitialPresence;

@EIntentService
public class MucChatService extends IntentService {
    private static final String                   TAG                 = "XMPPService";

    /**
     * Filled by enterRoomImpl for each join presence it sends. doEnterRoom checks the values so
     * that a room whose join is still pending is not requested a second time.
     */
    public static final HashMap<String, String>   PaddingConfirmRoom  = new HashMap<String, String>(); // 等待确认进入房间发送的action,key=packetId;value=roomId
    /**
     * Bare room ids without the group domain suffix. enterRoomImpl treats membership as already
     * joined, and quitXmppRoomImpl removes the room.
     */
    public static HashSet<String>                 joinsRooms          = new HashSet<String>();
    /**
     * mucActionTick and mucActionUpDown append here when enterRoomImpl does not report the room as
     * joined.
     */
    public static final LinkedList<org.jivesoftware.smack.packet.Message> lists = new LinkedList<org.jivesoftware.smack.packet.Message>(); // 未发出的群消息（在进入群房间之前）

    public MucChatService() {
        super("");
        // Sets Smack's static debug flag when the framework creates the service through this
        // no-argument constructor.
        XMPPConnection.DEBUG_ENABLED = true;
        Log.d(TAG, "----DEBUG_ENABLED=" + XMPPConnection.DEBUG_ENABLED);
    }

    public MucChatService(String name) {
        super(name);
    }

    // ---------------------------- 群聊天、约泡等 ----------------------------//

    @Override
    protected void onHandleIntent(Intent intent) {
       
    }

    /**
     * 移除用户
     */
    @ServiceAction
    public void kickParticipant(String room, String user) {
        // Every sending action returns early without an authenticated connection, and nothing is
        // queued in that case.
        if (IxveraXMPPConnect.isAuthenticated() == false) {
            return;
        }
        // Builds a room message record whose body is the user id and hands it to sendPacket. The
        // packet id is a fresh value from Smack's message id sequence.
        Muc c = new Muc();
        c.jid = room;
        c.msgType = 5;
        c.sendok = Enums.MsgState.toSend.val;
        c.msg = user;
        c.createAt = System.currentTimeMillis();
        c.pid = org.jivesoftware.smack.packet.Message.nextID();
        sendPacket(c);
    }
    
    @ServiceAction
    public void enterRoom(String roomName) {
        enterRoomImpl(roomName);
    }

  
    /**
     * Looks up the room for each pending message. The second flag passed to intentSave_send is
     * true only when the room exists and its category is zero or below.
     */
    public static void sendMucRoomMsg(List<Muc> list) {
        for (Muc muc : list) {
            MucRoom mr = MucRoomDAO.findByRoomId(muc.jid);
            muc.intentSave_send(true, mr != null && mr.category <= 0, false, null);
        }
    }

    /**
     * Returns false when the room id is not in the local database; otherwise it defers to the
     * MucRoom overload.
     */
    public static boolean enterRoomImpl(String roomName) {
        MucRoom mr = MucRoomDAO.findByRoomId(roomName);
        return mr != null ? enterRoomImpl(mr) : false;
    }

    /**
     * 进入指定房间
     */
    public static boolean enterRoomImpl(MucRoom mr) {
        // Returns true only if the room is already in joinsRooms. A fresh join request returns
        // false because confirmation comes later, so callers such as mucActionTick queue their
        // message instead of sending it.
        if (mr == null) {
            return false;
        }
        //检测圈子是否过期，过期不能进入
        if (mr.endtime < System.currentTimeMillis()) {
            Log.e(TAG, "圈子不存在 or 圈子已过期;roomName=" + mr.roomId);
            return false;
        }
        String roomName = mr.roomId;
        // With connectFlag set and the room already joined there is nothing to send.
        if (IxveraXMPPConnect.connectFlag && joinsRooms.contains(roomName)) {
            return true;
        }
        // A room already in joinsRooms while connectFlag is false skips the join and still returns
        // true at the end.
        if (!joinsRooms.contains(roomName)) {
            if (IxveraXMPPConnect.isAuthenticated() == false) {
                return false;
            }
            // The full room address is the id plus GROUP_DOMAIN, and the occupant nickname
            // appended after the slash is the current user id.
            roomName = roomName + IxveraSettings.GROUP_DOMAIN;

            MUCInitialPresence.History history = new MUCInitialPresence.History();
            // Asks the room for zero history stanzas, so joining does not replay old messages.
            history.setMaxStanzas(0);
            Presence presence = new Presence(Presence.Type.available);

            presence.setTo(roomName + "/" + Globals.userId);
            MUCInitialPresence pres = new MUCInitialPresence();
            pres.setHistory(history);
            presence.addExtension(pres);
            IxveraXMPPConnect.conn.sendPacket(presence);
            // Stored under the bare room id rather than the full address, so it matches joinsRooms
            // and MucRoom.roomId.
            PaddingConfirmRoom.put(presence.getPacketID(), mr.roomId);
            Log.i(TAG, "进入房间，entry room  ==>" + roomName + ";PacketID=" + presence.getPacketID());
        }
        return joinsRooms.contains(mr.roomId);
    }

    /**
     * 最近3分钟内待发送的群消息的查询条件
     */
    public static String getCondtion() {
        // sendok in (3,0)
        return "(sendok=3 or sendok=0) and createAt>" + (System.currentTimeMillis() - 3 * 60 * 1000);
    }

    /**
     * Builds an intent through the generated subclass with the application context, so callers
     * need no Context of their own.
     */
    public static MucChatService_.IntentBuilder_ intent() {
        return MucChatService_.intent(BaseApplication.context);
    }

    /**
     * 下载最新的和最热的约泡房间
     */
    @ServiceAction
    public void doDownRooms() {
        // Exceptions are printed and swallowed; if the first download throws, the second is
        // skipped.
        try {
            // Both downloads are skipped when NetUtil reports no network.
            if (NetUtil.networkCheck()) {
                MucRoomUtil.downNewRooms();
                MucRoomUtil.downHotRooms();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ServiceAction
    public void doPing() {
    }

    /**
     * 离开XMPP房间
     */
    @ServiceAction
    public void doQuitXmppRoom(String room) {
        quitXmppRoomImpl(room);
    }

    /**
     * 
     * @param room
     *            房间 id
     */
    public static void quitXmppRoomImpl(String room) {
        try {
            Log.w(TAG, "离开房间:" + joinsRooms.toString() + "===>" + room);
            // Leaves the room by sending unavailable presence to the occupant address. If sending
            // throws, the error is logged and the room stays in joinsRooms.
            Presence presence = new Presence(Presence.Type.unavailable);
            presence.setTo(room + IxveraSettings.GROUP_DOMAIN + "/" + Globals.userId);
            IxveraXMPPConnect.conn.sendPacket(presence);
            joinsRooms.remove(room);
        } catch (Exception e) {
            Log.e(TAG, "离开房间失败." + room + ";" + e.getMessage());
        }
    }

    @ServiceAction
    public void doDisconnect() {
        try {
            // connectFlag is cleared before disconnecting so enterRoomImpl stops treating joined
            // rooms as live. Errors are ignored so that the database reset below still runs.
            IxveraXMPPConnect.connectFlag = false;
            IxveraXMPPConnect.conn.disconnect();
        } catch (Exception e) {
        }
        try {
            // Resets the alwaysOL column on every room row and contact row once the connection is
            // dropped.
            DataUtils.exec("update MucRoom set alwaysOL=0");
            DataUtils.exec("update Contact set alwaysOL=0");
        } catch (Exception e) {
        }
    }

    @ServiceAction
    public void doReconnect() {
        // Rejoins up to five rooms the user created or is marked as in. It then requests a photo
        // wall refresh when BaseApplication.isTopActivity() is true.
        doEnterRoom("creator=" + Globals.userId + " or myInFlg=1");
        if (BaseApplication.isTopActivity()){
            PhotoActionRefresh();
        }
    }

    @ServiceAction
    public void doEnterSelfRoom() {
        doEnterRoom("creator=" + Globals.userId);
    }

    /**
     * 验证按条件查到的房间（最多5个）有没有加入XMPP，未加入的尝试进入
     */
    private void doEnterRoom(String condition) {
        // Does nothing without an authenticated connection, since joins cannot be sent without
        // one.
        if (IxveraXMPPConnect.isAuthenticated() == false) {
            return;
        }
        try {
            // The five newest rooms by _id that match the condition.
            LinkedList<MucRoom> list = DataUtils.list(MucRoom.class, "_id desc limit 0,5", condition);
            for (MucRoom mr : list) {
                if (joinsRooms.contains(mr.roomId)) {
                    Log.w(TAG, "[OK]进入房间:" + mr.roomId);
                } else if (PaddingConfirmRoom.values().contains(mr.roomId)) {
                    Log.w(TAG, "[Padding]进入房间:" + mr.roomId);
                } else {
                    Log.w(TAG, "[try]进入房间:" + mr.roomId + ";roomId=" + mr.roomId);
                    enterRoomImpl(mr);
                }
            }
            // After the join attempts, resends pending room messages created in the last three
            // minutes.
            doWatchMucMsgChange();
           
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ServiceAction
    public void doWatchMucMsgChange() {
        doWatchMucMsgChangeImpl();
    }

    /**
     * 发送群中的状态提醒消息，未进入房间时加入队列
     */
    @ServiceAction
    public void mucActionTick(String room, String user) {
        if (IxveraXMPPConnect.isAuthenticated() == false) {
            return;
        }
        org.jivesoftware.smack.packet.Message msg =
                new org.jivesoftware.smack.packet.Message(room + IxveraSettings.GROUP_DOMAIN, Message.Type.groupchat);
        msg.setProperty("msgType", 5);
        msg.setProperty("userId", user);
        msg.setBody(user);
        // Sent at once only if enterRoomImpl reports the room joined. Otherwise the message is
        // added to lists, and this includes the case right after a new join request.
        if (enterRoomImpl(room)) {
            IxveraXMPPConnect.conn.sendPacket(msg);
        } else {
            lists.add(msg);
        }
    }

    /**
     * 发送 顶一下 踩一下 的消息
     * @param num 大于0顶，其他踩
     */
    @ServiceAction
    public void mucActionUpDown(String room,int num) {
        if (IxveraXMPPConnect.isAuthenticated() == false) {
            return;
        }
        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(room + IxveraSettings.GROUP_DOMAIN, Message.Type.groupchat);
        // num 1 gives msgType 6, while num 0 or -1 gives msgType 7.
        msg.setProperty("msgType", num>0?6:7);
        msg.setProperty("userId", Globals.userId);
        
        if (enterRoomImpl(room)) {
            Log.i(TAG, "已进入房间，发送赞或踩消息："+room);
            IxveraXMPPConnect.conn.sendPacket(msg);
        } else {
            Log.i(TAG, "未进入房间， 赞或踩消息加入队列："+room);
            lists.add(msg);
        }
    }

    /**
     * 照片墙刷新
     */
    @ServiceAction
    public void PhotoActionRefresh() {
        if (IxveraXMPPConnect.isAuthenticated()) {
            // Goes as a one-to-one chat to the admin account on the server domain, not to a room.
            // It is skipped silently when the connection is not authenticated.
            org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message("admin@"+IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
            msg.setProperty("msgType", 8);
            Log.i(TAG,"刷新照片墙");
            IxveraXMPPConnect.conn.sendPacket(msg);
        }
    }

    @ServiceAction
    public void sendPacket(Muc base) {
        // Runs on the IntentService worker thread when reached through an intent, so the network
        // send stays off the main thread.
        XMPPData.sendMessage(base);
    }

    @ServiceAction
    public void play(String audioFile) {
    }

    public static void doWatchMucMsgChangeImpl() {
        // Loads pending room messages from the last three minutes, ordered by _id, using
        // getCondtion, and hands them to sendMucRoomMsg. A null result sends nothing.
        List<Muc> list = DataUtils.list(Muc.class, "_id", getCondtion());
        if (list != null) {
            Log.i(TAG, "MucMsg 发送消息." + list.size());
            sendMucRoomMsg(list);
        }
    }

    @ServiceAction
    public void updateUserLocation(Location location) {
        // Latitude and longitude are passed as decimal strings, built by concatenating each value
        // with an empty string.
        ApiImpl.updateUserLocation("" + location.getLatitude(), "" + location.getLongitude());
    }

}
