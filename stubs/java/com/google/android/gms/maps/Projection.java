/*
 * Stand-in for Google Maps' Projection (com.google.android.gms.maps), part of the map renderer
 * inside Google Play services, which cannot run here. A snapshot of the camera and the map view's
 * size; the visible region is the view's rectangle around the camera target in Web Mercator (256
 * dp tiles), north up.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        // Tilt and bearing are ignored, so the region is always an upright rectangle, where the
        // real projection turns it for a bearing and widens the far edge for a tilt.
        double scale = TILE_SIZE * density * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude) * scale;
        double y = worldY(camera.target.latitude) * scale;
        double left = longitude((x - width / 2.0) / scale);
        double right = longitude((x + width / 2.0) / scale);
        double top = latitude((y - height / 2.0) / scale);
        double bottom = latitude((y + height / 2.0) / scale);
        LatLng farLeft = new LatLng(top, left);
        LatLng farRight = new LatLng(top, right);
        LatLng nearLeft = new LatLng(bottom, left);
        LatLng nearRight = new LatLng(bottom, right);
        LatLngBounds bounds = width >= scale
                ? new LatLngBounds(new LatLng(bottom, -180), new LatLng(top, 180))
                : new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** World x in [0, 1) from the west edge. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** World y in [0, 1] from the north edge. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0, Math.min(1, y));
    }

    static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitude(double worldY) {
        double y = Math.max(0, Math.min(1, worldY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
