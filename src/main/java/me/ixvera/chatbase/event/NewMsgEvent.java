/*
 * Holds fromUserId and unread, both set directly as public fields.
 */
package me.ixvera.chatbase.event;

public class NewMsgEvent {
	public String fromUserId;
	public int unread;
}
