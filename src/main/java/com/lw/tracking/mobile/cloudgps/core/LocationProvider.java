/*
 * Reads the LocationManager once in connect() to choose the newest cached fix. It posts that fix,
 * or the failure, through a main-thread Handler, then registers one shared listener with each
 * enabled provider. disconnect() removes both the pending posts and that listener, so each
 * connect() should be followed by disconnect() before the provider is dropped.
 */
package com.lw.tracking.mobile.cloudgps.core;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * The phone's position from its LocationManager: on connect, the latest last known fix of the
 * enabled providers (GPS, network) first, then their updates, all on the main thread. With no
 * provider enabled the callback hears it is unable to get a location. The caller must hold the
 * location permission.
 */
public class LocationProvider {

    public interface LocationCallback {
        void handleNewLocation(Location location);

        void handleUnableToGetLocation();
    }

    /**
     * Minimum time between updates; the 0 passed beside it means there is no minimum distance.
     */
    private static final long UPDATE_INTERVAL_MS = 10_000;
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final LocationCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener listener;

    public LocationProvider(Activity activity, LocationCallback callback) {
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
        // One listener instance is kept so that removeUpdates unregisters exactly what
        // requestLocationUpdates registered.
        this.listener = callback::handleNewLocation;
    }

    public void connect() {
        // true asks only for providers enabled now; a provider switched on later is not picked up
        // until connect runs again.
        List<String> enabled = locationManager.getProviders(true);
        Location last = null;
        boolean anyEnabled = false;
        for (String provider : PROVIDERS) {
            if (!enabled.contains(provider)) {
                continue;
            }
            anyEnabled = true;
            Location location = locationManager.getLastKnownLocation(provider);
            // The newest fix wins by its time: a GPS fix at t=1000 and a network fix at t=2000
            // leave the network fix.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (!anyEnabled) {
            // Posting rather than calling directly keeps the callback off the caller's stack and
            // lets disconnect() cancel it.
            handler.post(callback::handleUnableToGetLocation);
            return;
        }
        if (last != null) {
            final Location lastKnown = last;
            handler.post(() -> callback.handleNewLocation(lastKnown));
        }
        for (String provider : PROVIDERS) {
            if (enabled.contains(provider)) {
                // Updates arrive on the main looper, the same thread as the posted calls, so the
                // callback always runs on the main thread.
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, listener,
                        Looper.getMainLooper());
            }
        }
    }

    /**
     * Stops the updates and drops a last known fix or failure not yet delivered.
     */
    public void disconnect() {
        // A null token removes every post on this handler, which is private to this class.
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(listener);
    }
}
