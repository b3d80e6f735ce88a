/*
 * Looks up the stored contact row whose userId matches, or null.
 */
package me.ixvera.chatbase.data;

import me.ixvera.chatbase.utils.DataUtils;

public class ContactDAO {

		
	public static Contact findByUserId(String userId) {
		return DataUtils.query(Contact.class, "userId=?", userId);
	}
	
}
