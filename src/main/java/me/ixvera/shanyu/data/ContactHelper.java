/*
 * Builds a fresh two-entry map per contact; both keys are always present, and "image" holds
 * whatever Consts.getUserHead gives for the same userId.
 */
package me.ixvera.shanyu.data;

import java.util.HashMap;
import java.util.Map;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.data.Contact;

/**
 * 联系人转成主页格子的数据: "id" is the user id and "image" its avatar address; a non-null "image"
 * marks a local contact (server users carry none).
 */
public class ContactHelper {

	public static Map<String, Object> convertMap(Contact contact) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", contact.userId);
		map.put("image", Consts.getUserHead(contact.userId));
		return map;
	}
}
