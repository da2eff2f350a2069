/*
 * Stand-in for Google Maps' UiSettings (com.google.android.gms.maps), part of the map renderer
 * inside Google Play services, which cannot run here. Keeps the settings the app makes.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        // Only recorded here; on a phone the map also shows or hides its zoom buttons.
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
