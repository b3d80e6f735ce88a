/*
 * Applies single SQL statements to MucRoom rows matched by roomId through DataUtils. Each vote
 * method changes a count and shifts endtime by Consts.UpDowTime in the same statement.
 */
package me.ixvera.chatbase.data;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.utils.DataUtils;

public class MucRoomDAO {

	public static void updatePoints(String points, String roomId) {
		DataUtils.exec("update " + MucRoom.TABLE_NAME + " set points=? where roomId=?", points, roomId);
	}

	public static void updatePointsEndTime(MucRoom mm, long endTime) {
		// Replaces the trailing digits of points with endTime, so "a~100" becomes "a~" plus
		// endTime. Points with no trailing digits are written back unchanged, and null points
		// throws.
		String ps = mm.points.replaceFirst("\\d+$", String.valueOf(endTime));
		updatePoints(ps, mm.roomId);
	}

	// endtime is shifted by 30 minutes (in ms) per vote
	public static void updateUpnum(String roomId) {
		DataUtils.exec("update " + MucRoom.TABLE_NAME + " set upnum=upnum+1,isPrised=1,endtime=endtime+? where roomId=?", Consts.UpDowTime, roomId);		
	}

	/**
	 * Also sets isDown, unlike downtime, which changes only the count and endtime.
	 */
	public static void updateDownnum(String roomId) {
		DataUtils.exec("update " + MucRoom.TABLE_NAME + " set downnum=downnum+1,isDown=1,endtime=endtime-? where roomId=?", Consts.UpDowTime, roomId);
	}

	public static void downtime(String roomId) {
		DataUtils.exec("update " + MucRoom.TABLE_NAME + " set downnum=downnum+1,endtime=endtime-? where roomId=?", Consts.UpDowTime,roomId);		
	}
	
	public static void uptime(String roomId) {
		DataUtils.exec("update " + MucRoom.TABLE_NAME + " set upnum=upnum+1,endtime=endtime+? where roomId=?", Consts.UpDowTime,roomId);		
	}

	public static void updateEndtime(String roomId, long endtime) {		
		DataUtils.exec("update " + MucRoom.TABLE_NAME + " set  endtime= ? where roomId=?", endtime, roomId);
	}

	public static MucRoom findByRoomId(String roomId) {
		return DataUtils.query(MucRoom.class, "roomId=?", roomId);
	}
	
	public static void DeleteMucroom(String mucroomId){
		DataUtils.exec("delete from " + MucRoom.TABLE_NAME + " where roomId=?",mucroomId);
	}
	
	/**
	 * Clears isNear on every row, not just one room.
	 */
	public static void ResetIsNear() {
		DataUtils.exec("update " + MucRoom.TABLE_NAME + " set  isNear=0");
		
	}

	public static void updateIsNear(String mucroomId,int isNear) {
		DataUtils.exec("update " + MucRoom.TABLE_NAME + " set  isNear= ? where roomId=?",isNear,mucroomId);
		
	}
}
