/*
 * Wraps a single Chat, stored as given, as an event payload.
 */
package me.ixvera.chatbase.event;

import me.ixvera.chatbase.data.Chat;

public class ChatDelete {

	public Chat chat;

	public ChatDelete(Chat chat) {
		super();
		this.chat = chat;
	}
}
