/*
 * Stand-in for Google Maps' Tile (com.google.android.gms.maps.model), part of the map renderer
 * inside Google Play services, which cannot run here. One map tile's image bytes.
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
