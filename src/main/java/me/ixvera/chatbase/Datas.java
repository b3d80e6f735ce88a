/*
 * Shared state kept in public static fields that any class can read or change; nothing here
 * synchronizes them, and the File fields and selectUploadPics stay null until assigned.
 */
package me.ixvera.chatbase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class Datas {
	public static LinkedList<String> OnLineUserlist = new LinkedList<String>();

	public static File createRoomCamera;
	public static File userAvatarCamera;
	public static File userAvatarCuteFile; 
	/*聊天界面的用户*/
	public static String CurrentChatUserId;
	/*进入的圈子Id*/
	public static String CurentEnterRoomId;
	/*发表图片选择的路径*/
	public static ArrayList<String> selectUploadPics;
}
