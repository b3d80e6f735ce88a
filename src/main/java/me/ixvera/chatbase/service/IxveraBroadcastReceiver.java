/*
 * Watches device broadcasts. On system shutdown it stops the group chat service. On a connectivity
 * change it refreshes the DNS resolver settings and compares the new active network with the type
 * stored in a static field. That field is seeded by initNetworkStatus and updated here, and it
 * decides whether the chat service is told to disconnect, reconnect or ping.
 * IxveraSettings.EnableMuc chooses whether MucChatService or SingleChatService gets the command.
 */
package me.ixvera.chatbase.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import me.ixvera.chatbase.IxveraSettings;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

public class IxveraBroadcastReceiver extends BroadcastReceiver {

    static final String    TAG         = "IxveraBroadcastReceiver";
    /**
     * Type of the last connected network as ConnectivityManager reports it, or -1 when none is
     * connected. It is static so the value survives between broadcasts, which may each be handled
     * by a new receiver object.
     */
    private static int     networkType = -1;

    /**
     * Seeds networkType from the current active network so the first connectivity broadcast can be
     * classified. A network that exists but is not connected counts as -1, the same as no network
     * at all.
     */
    public static void initNetworkStatus(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        networkType = -1;
        if (networkInfo != null) {
            Log.d(TAG, "Init: ACTIVE NetworkInfo: " + networkInfo.toString());
            if (networkInfo.isConnected()) {
                networkType = networkInfo.getType();
            }
        }
        Log.d(TAG, "initNetworkStatus -> " + networkType);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            /*
             * shutdown
             */
            Log.w(TAG, "System shutdown, stopping ixvera.groups.");
            Intent xmppServiceIntent = new Intent(context, MucChatService.class);
            context.stopService(xmppServiceIntent);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Reloads the dnsjava resolver configuration and default lookup so later host lookups
            // use the DNS servers of the new network.
            ResolverConfig.refresh();
            Lookup.refreshDefault();

            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected.
            boolean connected = (networkInfo == null || !networkInfo.isConnected()) ? false : true;
            // Any value other than -1 means a connection was known before this broadcast.
            boolean connecting = networkType != -1;
            // Known before and now down gives a disconnect. Connected on a different type (e.g.
            // stored -1, or Wi-Fi type 1 changed to mobile type 0) gives a reconnect. Connected on
            // the same type gives a ping to test the link. No earlier connection and still none
            // only logs.
            if (connecting && !connected) {
                Log.d(TAG, "---network " + intent.getAction() + " disconnected");
                networkType = -1;
                if (IxveraSettings.EnableMuc) {
                    MucChatService.intent().doDisconnect().start();
                } else {
                    SingleChatService.intent().doDisconnect().start();
                }
            } else if (connected && networkInfo.getType() != networkType) {
                Log.d(TAG, "---network " + intent.getAction() + " (re)connected: " + networkInfo.toString());
                networkType = networkInfo.getType();
                if (IxveraSettings.EnableMuc) {
                    MucChatService.intent().doReconnect().start();
                } else {
                    SingleChatService.intent().initXMPP().start();
                }
            } else if (connected && networkInfo.getType() == networkType) {
                /*
                 * 测试XMPP链接，
                 */
                Log.d(TAG, "---network " + intent.getAction() + " connected, sending a ping");
                if (IxveraSettings.EnableMuc) {
                    MucChatService.intent().doPing().start();
                } else {
                    SingleChatService.intent().doPing().start();
                }
            } else {
                Log.e(TAG, "---network unknow,networkInfo is null:" + (networkInfo == null));
            }
        }
    }
}
