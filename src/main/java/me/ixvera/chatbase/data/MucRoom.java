/*
 * Caches chat rooms as rows of the MucRoom table and builds them from server data. The three
 * saveMucRoom overloads copy fields from a positional JSONArray or a keyed JSONObject. They drop
 * rooms with under 20 seconds left and store an absolute endtime in milliseconds. They then call
 * save, which merges with any stored row that has the same roomId. Each successful save raises
 * Globals.maxRoomId, so roomId must parse as a long.
 */
package me.ixvera.chatbase.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.DataUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MucRoom extends DataBean {
	public static final String TABLE_NAME = "MucRoom";
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + TABLE_NAME);
	
	public String creator;
	public String description;
	public String roomId;
	public int category;
	public String lastImg;
	public String endAudio;
	public String points;
	public int upnum;
	public int downnum;
	public int mucCount = 0;
	public long lastUpdate;
	public long endtime;
	public int num;
	public int unread;
	public int isPrised;
	public int isDown;

	public int myInFlg;
	public int isEnter;
	public int orderId;
	public int isNear;
	// 扩展属性
	public boolean owner;
	public int sex;
	public int alwaysOL;
	
	/**
	 * True only when endAudio is non-null, not blank and contains a slash.
	 */
	public boolean haveAudio(){
		return endAudio == null || endAudio.trim().length() <= 0 || endAudio.indexOf("/") < 0 ? false : true;
	}
	
	/**
	 * Keeps the stored row's _id, points and any non-zero isPrised or isDown, so a fresh server
	 * copy does not clear local vote flags; with no stored row it inserts instead.
	 */
	public synchronized void save(){
		MucRoom mr = DataUtils.query(MucRoom.class, "roomId=?", String.valueOf(roomId));
		if (mr == null) {
			insert();
		} else {
			this._id = mr._id;
			if(mr.isDown != 0)
				this.isDown = mr.isDown;
			if(mr.isPrised != 0)
				this.isPrised = mr.isPrised;
			this.points = mr.points;
			update("roomId=?", String.valueOf(roomId));
		}
	}

	public void quitXmppRoom() {
		MucChatService.intent().doQuitXmppRoom(this.roomId).start();
	}
	
	/**
	 * Reads the array by position: 0 creator, 1 description, 2 roomId, 4 to 9 category, image,
	 * audio and counts, and 10 seconds left; index 3 is not read. The int casts need Integer
	 * elements.
	 */
	public synchronized static MucRoom saveMucRoom(JSONArray it,MucRoom cr) throws Exception{
		Log.i("upLoadd",it.toString());
		cr.creator = it.get(0).toString();// creator
		cr.description = it.get(1).toString();
		cr.roomId = it.get(2).toString();// roomId
		cr.category=(int)it.get(4);
		cr.lastImg = it.get(5).toString();
		Log.i("upLoadd",it.toString());
		cr.endAudio = it.get(6).toString();
		cr.upnum = (int) it.get(7);
		cr.downnum = (int) it.get(8);
		cr.mucCount = (int) it.get(9);
		int left = (int) it.get(10);
		Log.i("upLoadd",left+"lest");
		// Rooms that are nearly expired are logged and skipped without saving, and the caller gets
		// null.
		if(left<20){
			Log.w("MucRoom","left time:"+left+";roomId="+cr.roomId);
			return null;
		}
		// Seconds become an absolute time: 90 seconds left gives now plus 90000 ms.
		cr.endtime = System.currentTimeMillis() + left * 1000;
		Log.i("upLoadd",cr.mucCount+"");
		cr.save();
		Globals.maxRoomId = Math.max(Globals.maxRoomId, Long.parseLong(cr.roomId));
		return cr;
	}
	public synchronized static MucRoom saveMucRoom(JSONArray it) throws Exception{
		Log.i("upLoadd",it.toString());
		// Starts from the stored row when one exists, so fields the array lacks keep their saved
		// values.
		MucRoom cr = DataUtils.query(MucRoom.class, "roomId=?", it.get(2).toString());
		if(cr == null) cr = new MucRoom();
		cr.creator = it.get(0).toString();// creator
		cr.description = it.get(1).toString();
		cr.roomId = it.get(2).toString();// roomId
		cr.category=(int)it.get(4);
		cr.lastImg = it.get(5).toString();
		Log.i("upLoadd",it.toString());
		cr.endAudio = it.get(6).toString();
		cr.upnum = (int) it.get(7);
		cr.downnum = (int) it.get(8);
		cr.mucCount = (int) it.get(9);
		int left = (int) it.get(10);
		Log.i("upLoadd",left+"lest");
		if(left<20){
			Log.w("MucRoom","left time:"+left+";roomId="+cr.roomId);
			return null;
		}
		cr.endtime = System.currentTimeMillis() + left * 1000;
		Log.i("upLoadd",cr.mucCount+"");
		cr.save();
		Globals.maxRoomId = Math.max(Globals.maxRoomId, Long.parseLong(cr.roomId));
		return cr;
	}
	
	/**
	 * Requires roomId, description and time; every other key is optional, and an absent key leaves
	 * the current value.
	 */
	public synchronized static MucRoom saveMucRoom(JSONObject it) throws JSONException {
		MucRoom cr = DataUtils.query(MucRoom.class, "roomId=?", it.getString("roomId"));
		if(cr == null) cr = new MucRoom();
		cr.roomId = it.getString("roomId");
		cr.description = it.getString("description");
		long left = it.getLong("time");
		if(left<20){
			Log.w("MucRoom","left time:"+left+";roomId="+cr.roomId);
			return null;
		}
		cr.endtime = System.currentTimeMillis() + left * 1000;
		if(it.has("userCount"))
			cr.num = it.getInt("userCount");
		if( it.has("endImage") )
			cr.lastImg = it.getString("endImage");
		if(it.has("userId"))
			cr.creator =it.getString("userId");
		if(it.has("orderId"))
			cr.orderId=it.getInt("orderId");
		if(Globals.userId!=null)
			cr.owner=Globals.userId.equals(cr.creator);
		if(it.has("sex"))
			cr.sex=it.getInt("sex");
		// An audio that is already set is never replaced from this object.
		if((cr.endAudio == null || cr.endAudio.trim().length() == 0)&&it.has("endAudio"))
		cr.endAudio = it.getString("endAudio");
		if(it.has("category"))
			cr.category=it.getInt("category");
		cr.save();
		Globals.maxRoomId = Math.max(Globals.maxRoomId, Long.parseLong(cr.roomId));
		return cr;
	}
	
	public int getAudioTime() {
		if (endAudio == null || endAudio.equals(""))
			return 0;
		// The duration is the time query parameter: a URL ending in ?time=12 gives 12.
		String ti = Uri.parse(endAudio).getQueryParameter("time");
		return ti == null ? 0 : Integer.parseInt(ti);
	}

	/**
	 * Formats the whole seconds left before endtime: 125 gives "02 : 05", 45 gives "45" and 7
	 * gives "07".
	 */
	public String getLeftTime() {
		int timeLeft = (int) ((endtime - System.currentTimeMillis()) / 1000);
		int minu = timeLeft / 60;
		int sec = timeLeft % 60;
		String leftTime = null;
		if (minu > 0) {
			if (minu > 9) {
				if (sec < 10)
					leftTime = minu + " : 0" + sec;
				else
					leftTime = minu + " : " + sec;
			} else {
				if (sec < 10)
					leftTime = "0" + minu + " : 0" + sec;
				else
					leftTime = "0" + minu + " : " + sec;
			}
		} else {
			if (sec < 10)
				leftTime = "0" + sec;
			else
				leftTime = sec + "";
		}
		return leftTime;
	}

	/**
	 * Returns 1 when the given id equals the current user's id, else 0.
	 */
	public static int verifyLandlord(String roomId) {
		return roomId.equals(Globals.userId) ? 1 : 0;
	}
	
	/**
	 * Refreshes only endtime and the vote counts from the stored row; nothing changes if the row
	 * is gone.
	 */
	public void requery(){
		MucRoom req = DataUtils.query(MucRoom.class, "roomId=?", roomId);
		if(req != null){
			endtime = req.endtime;
			upnum = req.upnum;
			downnum = req.downnum;
		}
	}

	public String getLastPoint(){
		if(points == null || points.length() == 0)
			return "";
		String lastPoint = "";
		// idx must be above zero, so a leading or missing tilde gives an empty result; "a~b~c"
		// gives "c".
		int idx = points.lastIndexOf("~");
		if(idx > 0){
			lastPoint = points.substring(idx + 1);
		}
		return lastPoint;
	}

	public static MucRoom findByRoomId(String roomId) {
		return DataUtils.query(MucRoom.class, "roomId=?", roomId);
	}

	/**
	 * Takes the larger of this and the stored value for myInFlg, upnum, downnum and num, so
	 * writing a stale copy cannot lower them. It then updates through the content provider; with
	 * no stored row it inserts.
	 */
	@Override
	public void update() {
		MucRoom mr = MucRoomDAO.findByRoomId(this.roomId);
		if(mr != null){
			this.myInFlg = Math.max(this.myInFlg, mr.myInFlg);
			this.upnum = Math.max(this.upnum, mr.upnum);
			this.downnum = Math.max(this.downnum, mr.downnum);
			this.num = Math.max(this.num, mr.num);
			ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
			ContentValues cv = DataUtils.toContentValues(this);
			cr.update(CONTENT_URI, cv, "roomId=?", new String[] { String.valueOf(roomId) });
		} else {
			this.insert();
		}
	}
}
