/*
 * Pairs a roomId with a kicker string, both stored as given.
 */
package me.ixvera.chatbase.event;

public class KickingEvent {
	public String roomId;
	public String kicker;
	public KickingEvent(String roomId,String kicker){
		super();
		this.roomId=roomId;
		this.kicker=kicker;
	}
}
