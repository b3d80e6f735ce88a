/*
 * Reports whether Wi-Fi or mobile data is connected, getting the ConnectivityManager through the
 * application context.
 */
package me.ixvera.chatbase.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.ixvera.chatbase.BaseApplication;

public class NetUtil {

	
	public static boolean networkCheck() {
		boolean isWIFI = isWIFIConnectivity();
		boolean isMobile = isMobileConnectivity(BaseApplication.getAppContext());
		// Either network being connected is enough; if neither is, the result is false.
		if (isWIFI || isMobile) {
			return true;
		}
		return false;
	}
	// 判断移动网络是否连接
	public static boolean isMobileConnectivity(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A null NetworkInfo, returned when the device has no network of that type, counts as not
		// connected.
		if (networkInfo != null) {
			return networkInfo.isConnected();
		}
		return false;
	}
	
	// 判断wifi网络是否连接
	public static boolean isWIFIConnectivity() {
		ConnectivityManager connectivity = (ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo != null) {
			return networkInfo.isConnected();
		}

		return false;

	}

}
