/*
 * Keeps the most recent latitude and longitude that the location providers report. getLocation()
 * fetches LocationManager, registers this listener with each enabled provider, and seeds the
 * coordinates from a last known fix. After that, every onLocationChanged callback overwrites them
 * until stopUsingGPS() unregisters the listener. The getters only mean something once
 * getLocation() has been called.
 */
package com.plugin.locationserviceandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Listens to the GPS and network providers for the plug-in and holds the latest fix. Nothing is
 * asked of LocationManager before getLocation(), since the tracker is made before any permission
 * is granted.
 */
public class GPSTracker implements LocationListener {
    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds and the minimum
     * distance in metres between updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 100;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private final Activity mContext;
    private LocationManager locationManager;
    private double latitude;
    private double longitude;

    public GPSTracker(Activity context, LocationServicePlugin plugin) {
        mContext = context;
    }

    /**
     * Starts updates from each provider that is on and returns the last known fix of those, GPS
     * first, then network, or null when there is none.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Both enabled providers get updates registered. The returned fix comes from the first
        // provider in this order that has a last known location, so GPS wins when both have one.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
        // Copies the fix into the fields now, so the getters return it before any callback
        // arrives.
        if (location != null) {
            onLocationChanged(location);
        }
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void stopUsingGPS() {
        // locationManager is only assigned in getLocation(), so this does nothing if getLocation()
        // was never called.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Until the first fix, both fields keep their default of 0.0.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }
}
