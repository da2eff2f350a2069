/*
 * Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps), part of the map
 * renderer inside Google Play services, which cannot run here. Initializing makes the
 * BitmapDescriptorFactory usable, as on a phone.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        BitmapDescriptorFactory.init(context.getApplicationContext());
        // This stub always returns SUCCESS, where the real initialize can return another
        // ConnectionResult code when Google Play services is missing or out of date.
        return ConnectionResult.SUCCESS;
    }
}
