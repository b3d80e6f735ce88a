/*
 * Enum constants, each carrying an integer code in a public, mutable val field, for message state,
 * chat type and sex.
 */
package me.ixvera.chatbase;

public class Enums {
	public static enum MsgState{
		toSend(0,"等待发送的消息"),
		sendOk(1,"发送成功"),
		receive(2,"接收的消息");
		public int val;
		/**
		 * The desc argument is accepted but not stored, so only val can be read from a MsgState.
		 */
		MsgState(int val,String desc){
			this.val = val;
		}
	};
	public static enum ChatType{
		muc(1),
		chat(2);
		public int val;
		ChatType(int val){
			this.val = val;
		}
	}
	public enum   Sex{  
	  male(1,"男"),
	  famele(2, "女");
	  public String name;
	  public int val;
	  private Sex(int val,String name){
		  this.name = name;
		  this.val = val;
	  }
	  
	};
}
