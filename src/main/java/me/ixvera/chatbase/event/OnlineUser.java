/*
 * Its constructor rebuilds Datas.OnLineUserlist from a semicolon-separated string. It keeps
 * numeric entries longer than one character, except Globals.userId, which must be set.
 */
package me.ixvera.chatbase.event;

import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.utils.LangUtil;

public class OnlineUser {
	public OnlineUser(String allusers){
		String[] ss=allusers.split(";");
		Datas.OnLineUserlist.clear();
		for(String s:ss){
			if(s!=null && !Globals.userId.equals(s) && s.length()>1 && LangUtil.isNum(s)){
				Datas.OnLineUserlist.add(s);
			}
		}
	}
}
