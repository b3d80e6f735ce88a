/*
 * Project settings held in mutable static fields: the chat server's address, domain and port, plus
 * activity classes and a logo resource that stay null and 0 until assigned.
 */
package me.ixvera.chatbase;

/*
 * 项目设置相关的参数 */
public class IxveraSettings {
	/*圈子切换到私聊*/
	public static boolean EnableMuc = false;
	
	public static String IP_OPENFIRE = "203.0.113.10"; // IP地址
	public static String OPENFIRE_DOMAIN = "chatserver.example"; // 域名
	public static int OPENFIRE_PORT = 5222;
	public static String GROUP_DOMAIN =  "@conference."+OPENFIRE_DOMAIN;

	public static Class<?> SplashActivity;
	public static Class<?> TabsMainActivity;
	public static Class<?> UserinfoActivity;
	public static Class<?> SettingActivity;
	public static Class<?> MUCRoomChat;
	
	public static int R_drawable_logo;
	public static String URL_PROTOCOL = "http://api.service.example/mask/protocol.html";
	public static String QQ_weixin_id = "TODO";
	
}
