/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps.model), part of the map renderer
 * inside Google Play services, which cannot run here. A circle the map keeps until remove().
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    /**
     * Starts at 0 because CircleOptions here carries no z-index, while the real options class has
     * zIndex(float).
     */
    private float zIndex;

    /** Made by GoogleMap.addCircle, which passes its list of circles. */
    public Circle(List<Circle> map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
