/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), part of the map renderer
 * inside Google Play services, which cannot run here. A move of the camera, worked out against the
 * map's camera and size when the map applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
