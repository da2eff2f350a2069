/*
 * Stand-in for Google Maps' TileProvider (com.google.android.gms.maps.model), part of the map
 * renderer inside Google Play services, which cannot run here. Gives the image of one map tile.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
