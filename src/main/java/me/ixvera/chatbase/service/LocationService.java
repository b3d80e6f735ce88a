/*
 * A started service that reports one position and then ends. onStartCommand picks the newest
 * cached fix across the enabled providers. Without one, it subscribes to every enabled provider,
 * and the first update reaches report. report hands the fix off, removes the listener and stops
 * the service.
 */
package me.ixvera.chatbase.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * 定位服务: takes the device's position (the newest last-known fix of the enabled providers, else
 * the first update) and hands it to SingleChatService.updateUserLocation, which posts it to the API.
 * Stops itself once the position is sent.
 */
public class LocationService extends Service {
	private static final String TAG = "LocationService";
	private LocationManager lm;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			Location last = null;
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				// e.g. a gps fix at time 100 and a network fix at 200 picks the network fix.
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
			if (last != null) {
				report(last);
			} else {
				for (String provider : lm.getProviders(true)) {
					// Minimum time and distance of 0 so the first fix from any provider is
					// delivered as soon as it exists.
					lm.requestLocationUpdates(provider, 0, 0, listener);
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission: " + e);
			stopSelf();
		}
		// Not sticky: the system does not restart this service after killing it.
		return START_NOT_STICKY;
	}

	private void report(Location location) {
		Log.i(TAG, "location " + location.getLatitude() + "," + location.getLongitude());
		SingleChatService.intent().updateUserLocation(location).start();
		lm.removeUpdates(listener);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (lm != null) {
			// Removes the listener in case the service stops before any update arrives.
			lm.removeUpdates(listener);
		}
		super.onDestroy();
	}
}
