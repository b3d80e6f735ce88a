/*
 * Carries no data; only its type marks the event.
 */
package me.ixvera.chatbase.event;

public class MucRoomUpstateAllEvent {
	public MucRoomUpstateAllEvent(){
		super();
	}
}
