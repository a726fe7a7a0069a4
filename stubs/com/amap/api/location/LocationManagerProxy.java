/*
 * Stand-in for the AMap location SDK (com.amap.api.location) over Android's own LocationManager.
 * A request sends the platform's last known fix (GPS when enabled, else network) to the
 * PendingIntent at once as the Parcelable extra "location", and the platform sends later fixes
 * there under the same key until removeUpdates.
 */
package com.amap.api.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;
	private final Context context;
	private final LocationManager manager;
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** One per application (a host may make a new application in the same process). */
	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocationManagerProxy(context.getApplicationContext());
		}
		return instance;
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/** The provider name (AMap's "lbs") is AMap's own; the platform provider follows setGpsEnable. */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, PendingIntent intent) {
		Location fix = gpsEnable ? lastKnown(LocationManager.GPS_PROVIDER) : null;
		if (fix == null) {
			fix = lastKnown(LocationManager.NETWORK_PROVIDER);
		}
		if (fix != null) {
			Intent fillIn = new Intent();
			fillIn.putExtra(LocationManager.KEY_LOCATION_CHANGED, fix);
			try {
				intent.send(context, 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				return;
			}
		}
		try {
			manager.requestLocationUpdates(gpsEnable ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
					minTime, minDistance, intent);
		} catch (IllegalArgumentException | SecurityException e) {
			// no such provider here, or no permission: the last known fix is all there is
		}
	}

	public void removeUpdates(PendingIntent intent) {
		manager.removeUpdates(intent);
	}

	/** Drops this instance; later calls on it stay harmless. */
	public void destroy() {
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private Location lastKnown(String provider) {
		try {
			return manager.getLastKnownLocation(provider);
		} catch (IllegalArgumentException | SecurityException e) {
			return null;
		}
	}
}
