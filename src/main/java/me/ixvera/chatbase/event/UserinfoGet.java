/*
 * Wraps a single Contact, stored as given, as an event payload.
 */
package me.ixvera.chatbase.event;

import me.ixvera.chatbase.data.Contact;

public class UserinfoGet {
	public Contact contact;
	public UserinfoGet(Contact contact){
		super();
		this.contact=contact;
	}

}
