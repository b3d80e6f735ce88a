/*
 * Holds a pid and createAt, with pid set from the id argument.
 */
package me.ixvera.chatbase.event;

public class ChatSendOKEvent {
	public String pid;
	public long createAt;
	public ChatSendOKEvent(String id,long createAt){
		this.pid=id;
		this.createAt = createAt;
	}
}
