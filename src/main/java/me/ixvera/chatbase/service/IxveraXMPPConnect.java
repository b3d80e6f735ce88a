/*
 * Builds the shared XMPP connection on demand. isAuthenticated returns at once when conn is
 * already logged in. Otherwise it drops any old link, connects without TLS or auto-reconnect, adds
 * the close listener and the message listener, then logs in. The method is synchronized on the
 * class, so only one caller builds a connection at a time.
 */
package me.ixvera.chatbase.service;

import android.util.Log;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/**
 * The one XMPP connection of the app: connected and logged in on demand as Globals.userId.
 */
public class IxveraXMPPConnect {
	private static final String TAG = "IxveraXMPPConnect";

	public static XMPPConnection conn;

	/** True once logged in, false again when the connection closes. */
	public static boolean connectFlag = false;

	/**
	 * Connects and logs in when the connection is not authenticated yet; never throws.
	 *
	 * @return whether conn is logged in afterwards
	 */
	public static synchronized boolean isAuthenticated() {
		if (conn != null && conn.isAuthenticated()) {
			return true;
		}
		// Login needs both values, so nothing is opened without them.
		if (Globals.userId == null || Globals.password == null) {
			Log.e(TAG, "没有用户信息，不能登录XMPP");
			return false;
		}
		try {
			if (conn != null && conn.isConnected()) {
				// A link that is connected but not authenticated is closed before a new one
				// replaces it.
				conn.disconnect();
			}
			if (XMPPConnection.DEBUG_ENABLED && System.getProperty("smack.debuggerClass") == null) {
				// Smack's default debuggers are Swing windows; its console debugger prints the same traffic.
				System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
			}
			ConnectionConfiguration config = new ConnectionConfiguration(IxveraSettings.IP_OPENFIRE,
					IxveraSettings.OPENFIRE_PORT, IxveraSettings.OPENFIRE_DOMAIN);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			// Reconnection is done here, on the next call, with the current user.
			config.setReconnectionAllowed(false);
			XMPPConnection c = new XMPPConnection(config);
			// Assigned before connect so the catch block can close a half-open connection.
			conn = c;
			c.connect();
			c.addConnectionListener(new ConnectionListener() {
				public void connectionClosed() {
					connectFlag = false;
				}

				public void connectionClosedOnError(Exception e) {
					Log.e(TAG, "XMPP连接断开: " + e);
					connectFlag = false;
				}

				public void reconnectingIn(int seconds) {
				}

				public void reconnectionSuccessful() {
				}

				public void reconnectionFailed(Exception e) {
				}
			});
			// Only Message packets reach RecievePacketListener; the filter keeps other packet
			// types out.
			c.addPacketListener(new RecievePacketListener(), new PacketTypeFilter(Message.class));
			c.login(Globals.userId, Globals.password);
			// Set only after login succeeds; the listener clears it on any close.
			connectFlag = true;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "登录XMPP失败: " + e);
			// After a failure, conn still points at the closed connection, so the next call fails
			// its isAuthenticated check and builds a new one.
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignored) {
				}
			}
			return false;
		}
	}
}
