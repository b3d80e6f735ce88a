/*
 * Wraps a single Muc, stored as given, as an event payload.
 */
package me.ixvera.chatbase.event;

import me.ixvera.chatbase.data.Muc;

public class DelMucEvent {

	public Muc muc;

	public DelMucEvent(Muc muc) {
		super();
		this.muc = muc;
	}
}
