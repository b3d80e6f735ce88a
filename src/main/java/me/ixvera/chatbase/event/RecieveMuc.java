/*
 * Wraps a single Muc, stored as given, as an event payload.
 */
package me.ixvera.chatbase.event;

import me.ixvera.chatbase.data.Muc;

public class RecieveMuc {
	public Muc muc;

	public RecieveMuc(Muc muc) {
		super();
		this.muc = muc;
	}
}
