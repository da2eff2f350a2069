/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), part of the map
 * renderer inside Google Play services, which cannot run here. An image for a marker: a decoded
 * bitmap, or the default pin in a hue.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** For tests: the drawable this image was made from, or 0. */
    public int getResourceId() {
        return resourceId;
    }
}
