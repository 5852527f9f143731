/*
 * Stand-in for the Google Play services client library (com.google.android.gms),
 * written from the calls this app makes. Here requestLocationUpdates works on
 * Android's LocationManager: the listener gets the last known location (GPS,
 * else network) at once if there is one, and later updates of the GPS and
 * network providers are forwarded to it on the main looper. A new request for
 * the same listener replaces the old one; removeLocationUpdates ends them.
 * Missing location permission (SecurityException) is ignored quietly.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.Map;
import java.util.HashMap;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Unlike the library's method, this one returns nothing where a PendingResult is returned
     * there, and of the request it uses only the interval and smallest displacement, not priority
     * or fastest interval.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        Registration old = registrations.remove(listener);
        if (old != null) {
            old.unregister();
        }

        Location last = lastKnownLocation(manager);
        if (last != null) {
            listener.onLocationChanged(last);
        }

        Registration registration = new Registration(manager, listener);
        List<String> providers = manager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (providers.contains(provider)) {
                try {
                    manager.requestLocationUpdates(provider, request.getInterval(),
                            request.getSmallestDisplacement(), registration, Looper.getMainLooper());
                } catch (SecurityException ignored) {
                    // no location permission: no updates, as with the real provider
                }
            }
        }
        registrations.put(listener, registration);
    }

    /**
     * Returns nothing, where the library returns a PendingResult.
     */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Registration old = registrations.remove(listener);
        if (old != null) {
            old.unregister();
        }
    }

    /** The last known location of the GPS, else the network provider (also the map's my-location) */
    public static Location lastKnownLocation(LocationManager manager) {
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // no permission or no such provider
            }
        }
        return null;
    }

    /** The android.location listener that forwards a provider's updates to the app's listener. */
    private static final class Registration implements android.location.LocationListener {
        private final LocationManager manager;
        private final LocationListener listener;

        Registration(LocationManager manager, LocationListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        void unregister() {
            manager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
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
}
