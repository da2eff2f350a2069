/*
 * Wraps a device and its map position so it can be clustered by both the
 * net.sharewire.googlemapsclustering library and the Google Maps utility clustering, since the
 * class implements both ClusterItem interfaces. getLatitude, getLongitude and getPosition all read
 * the same LatLng given at construction. Title and snippet are always null.
 */
package com.lw.tracking.mobile.cloudgps.core;

import com.google.android.gms.maps.model.LatLng;
import com.lw.plsapidal.model.entities.devices.Device;

import net.sharewire.googlemapsclustering.ClusterItem;

public class DeviceClusterItem implements ClusterItem, com.google.maps.android.clustering.ClusterItem {

    private final LatLng location;
    private final Device device;

    public DeviceClusterItem(LatLng location, Device device) {
        this.location = location;
        this.device = device;
    }

    @Override
    public double getLatitude() {
        return location.latitude;
    }

    @Override
    public double getLongitude() {
        return location.longitude;
    }

    @Override
    public LatLng getPosition() {
        return location;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public String getTitle() {
        return null;

    }

    @Override
    public String getSnippet() {
        return null;
    }
}
