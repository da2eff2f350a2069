/*
 * Stand-in for Google Maps' TileOverlayOptions (com.google.android.gms.maps.model), part of the
 * map renderer inside Google Play services, which cannot run here. What a tile overlay is made of.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
