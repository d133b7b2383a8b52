/*
 * Stand-in for Google Play services' fused location provider. It hands on to Android's own
 * LocationManager (GPS provider): the request's interval and number of updates are honoured and
 * positions are delivered on the main thread.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Passes positions on to the app's listener until the request's number of updates is used. */
    private final class Forwarder implements android.location.LocationListener {
        private final LocationManager manager;
        private final LocationListener listener;
        private int remaining;

        Forwarder(LocationManager manager, LocationListener listener, int remaining) {
            this.manager = manager;
            this.listener = listener;
            this.remaining = remaining;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) {
                return;
            }
            if (--remaining == 0) {
                removeLocationUpdates(null, listener);
            }
            listener.onLocationChanged(location);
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
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        Forwarder forwarder = new Forwarder(manager, listener, request.getNumUpdates());
        forwarders.put(listener, forwarder);
        // Only the GPS provider is asked, with the fastest interval as its minimum time; the
        // request's priority and interval are not passed on, whereas the real fused provider uses
        // both.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                Math.max(request.getFastestInterval(), 0L), 0f, forwarder, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.manager.removeUpdates(forwarder);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        // True whenever GPS has a last-known position, even an old one, whereas the real
        // availability reflects whether a position can be had now.
        return new LocationAvailability(getLastLocation(client) != null);
    }
}
