/*
 * Stand-in for Google Maps' TileOverlay (com.google.android.gms.maps.model), part of the map
 * renderer inside Google Play services, which cannot run here. Tiles from a provider drawn over
 * the map, kept by the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike the real TileOverlay, this one has no remove(), so it stays in the map's list.
 */
public final class TileOverlay {
    private final List<TileOverlay> map;
    private final TileProvider tileProvider;

    /** Made by GoogleMap.addTileOverlay, which passes its list of overlays. */
    public TileOverlay(List<TileOverlay> map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
    }

    /** For tests: where the overlay's tiles come from. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
