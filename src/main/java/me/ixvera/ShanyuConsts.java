/*
 * String constants for a server address and two app identifiers.
 */
package me.ixvera;

public class ShanyuConsts {

	public static final String IP_OPENFIRE="203.0.113.10";
	public static final String QQ_weixin_id="TODO";
	public static final String qq_app_id="YOUR_QQ_APP_ID";

}
