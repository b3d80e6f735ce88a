/*
 * Holds the one jid string passed to the constructor.
 */
package me.ixvera.chatbase.event;

public class ListViewGoToEndEvent {
	public String jid;
	public ListViewGoToEndEvent(String jid){
		this.jid=jid;
	}
}
