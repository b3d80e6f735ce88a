/*
 * Holds the roomId string passed to the constructor.
 */
package me.ixvera.chatbase.event;

public class MucRoomUpDownEvent {
	public String roomId;
	public MucRoomUpDownEvent(String roomId){
		this.roomId=roomId;
	}
}
