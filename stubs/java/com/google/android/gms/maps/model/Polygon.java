/*
 * Stand-in for Google Maps' Polygon (com.google.android.gms.maps.model), part of the map renderer
 * inside Google Play services, which cannot run here. An area the map keeps until remove().
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> map;
    private final List<LatLng> points;
    private final float strokeWidth;
    private final boolean clickable;

    /** Made by GoogleMap.addPolygon, which passes its list of polygons. */
    public Polygon(List<Polygon> map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        strokeWidth = options.strokeWidth;
        clickable = options.clickable;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
