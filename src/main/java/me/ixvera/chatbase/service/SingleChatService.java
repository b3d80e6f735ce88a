/*
 * Runs chat-related background work as AndroidAnnotations service actions. These cover sending an
 * image or message packet, resending pending messages after XMPP login, disconnecting, reporting
 * location and refreshing a contact from the server. Callers build intents through intent() and
 * SingleChatService_, whose onHandleIntent dispatches each action to the matching method here. As
 * an IntentService, it handles those intents one at a time on a worker thread.
 */
package me.ixvera.chatbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatImage;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.UserinfoGet;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

/**
 * 发送数据包，为耗时较长的操作，需要在线程中处理
 *
 */
@EIntentService
public class SingleChatService extends IntentService {
	private static final String TAG = "ChatService";


	public SingleChatService() {
		super("");
		XMPPConnection.DEBUG_ENABLED = true;
		Log.d(TAG, "----DEBUG_ENABLED=" + XMPPConnection.DEBUG_ENABLED);
	}

	public SingleChatService(String name) {
		super(name);
	}

	public static SingleChatService_.IntentBuilder_ intent(){
		return SingleChatService_.intent(BaseApplication.context);
	}

	@ServiceAction
	public void sendChatImage(ChatImage img) {
		try {
			Log.i(TAG, "发送一对一图片消息: " + img.chat.msg);
			img.sendChatImage();
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

    @ServiceAction
    public void initXMPP(){
		if (IxveraXMPPConnect.isAuthenticated()) {
			//接收离线消息
			Log.i(TAG, "登录XMPP Service OK." + Globals.userId);
			// Resends messages through XMPPData only once the connection is authenticated;
			// otherwise the failure is only logged.
			XMPPData.doResendMessage();
		} else {
			Log.e(TAG, "登录XMPP Service 失败." + Globals.userId);
		}
    }
    
	@ServiceAction
    public void doPing() {
    }
    
    @ServiceAction
    public void doDisconnect() {
    	try{
        	IxveraXMPPConnect.connectFlag = false;
    		IxveraXMPPConnect.conn.disconnect();
    	}catch(Exception e){}
    }
    
    @ServiceAction
    public void sendPacket(Chat base) {
    	XMPPData.sendMessage(base);
    }
    	
    @ServiceAction
    public void updateUserLocation(Location location){
    	ApiImpl.updateUserLocation(""+location.getLatitude(),""+location.getLongitude());
    }

	@ServiceAction
	public void syncContactInfo(Contact contact) {
		try {
			// Sends the contact's userId, and its modifyDate as md. The contact is updated only
			// when the reply has state 0 and a non-empty users array, using the first entry. The
			// one-to-one Msg row (chatType 2, roomId 0) is given the contact's nickname even when
			// no update came back. Any exception skips the event and only sets the default
			// nickname.
			String rs = HttpUtil.post("user/getUser.json", "userId=" + contact.userId
			                                               + "&md=" + contact.modifyDate);
			JSONObject json = new JSONObject(rs);
			if ((json != null && json.getInt("state") == 0) && json.getJSONArray("users").length() > 0) {
				JSONObject obj = json.getJSONArray("users").getJSONObject(0);
				contact.updateContact(obj);
			}

			Msg msg = DataUtils.query(Msg.class, "userId=? and chatType=2 and roomId=0", contact.userId);
			if (msg != null) {
				msg.updateNickname(contact.nickname);
			}
			Consts.BUS.post(new UserinfoGet(contact));
		} catch (Exception e) {
			contact.nickname = Consts.DEFAULT_NICKNAME;
		}
	}
}
