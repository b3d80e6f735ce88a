/*
 * Status codes, each constant pairing an integer state with a user-facing description. getST maps
 * a raw integer back to its constant and falls back to unknow.
 */
package me.ixvera.chatbase;

/**
 * status code
 * 
 * 
 */
public enum ST {
	unknow(-1,"未知状态"),
	ok(0,""), 
	sysError(1, "系统错误"), 
	netError(2, "网络错误"),
	tokenLost(3,"缺少参数token"), 
	tokenError(4, "缺少参数token"), 
	paramError(5, "参数错误"), 
	belongError(6, "数据所属错误"), 
	smsGetwayError(7,"短信网关不可用"),
	userNotLogin(8,"用户未登录"),
	norole(10, "没有权限"),
	unknowError(99, "未知错误"),
	
	userRegistExist(100000, "用户已注册"), 
	userNotExist(100001, "用户不存在"), 
	userRegMobError(100002, "手机号不正确"), 
	userUnregist(100100, "用户未注册"),
	userForgetTooMany(100101, "发送密码次数太多"),
	userRegistVerfyError(100102, "校验码错误"),
	userIsBlockUser(100200, "用户已存在于黑名单"),
	/**
	 * Has its own code, between the blacklist and SMS-failure codes, so getST(100300) returns
	 * userSmsSendMax.
	 */
	userSmsSendMax(100300, "下发短信太多"),
	SmsSendDefeated(100400, "发送短信失败"),
	loginWrongPassword(100110, "密码错误"),
	
	groupNameNotAvailable(110011, "圈子名称已被使用"),
	contactNotExist(200000, "联系人不存在"),
	activateSMSFailed(111111, "激活失败"),
	roomExist(300000,"圈子已存在"),
	roomNotExist(300001, "圈子不存在"),
	roomCreateNotAllowed(300002, "只能注册1个圈子"),
	roomCreateException(300003, "创建圈子失败"),
	/**
	 * Has its own code, after the other room codes, so getST(300004) returns creatRoomTooMore.
	 */
	creatRoomTooMore(300004, "创建房间太频繁"),
	XMPPError(400000,"聊天服务器异常");
	
	private ST(int state, String description) {
		this.state = state;
		this.description = description;
	}
	/**
	 * Public and settable, so a change through setState alters the constant for the whole process
	 * and changes what getST finds.
	 */
	public int state;
	public String description;
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Linear scan in declaration order that returns the first constant whose state equals st. For
	 * example, getST(100110) gives loginWrongPassword, and an unlisted code such as 12345 gives
	 * unknow.
	 */
	public static ST getST(int st){
		for(ST state:ST.values()){
			if(state.state == st)return state;
		}
		return unknow;
	}
}
