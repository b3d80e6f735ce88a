/*
 * Static control of a log thread; shutdown interrupts LogThread when it is non-null and prints any
 * exception raised.
 */
package me.ixvera.chatbase;

import me.ixvera.chatbase.utils.NetUtil;

public class LogcatHelper{
	static final String TAG = "LogcatHelper";
	static Thread LogThread;
	public static void startLog(){
		if(NetUtil.isWIFIConnectivity()){
			
		}
	}
	
	public static void shutdown(){
		try {
			if(LogThread != null)LogThread.interrupt();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
