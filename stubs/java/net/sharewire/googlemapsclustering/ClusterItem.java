/*
 * Stand-in for the ClusterItem interface of the googlemapsclustering library
 * (net.sharewire.googlemapsclustering), which is not served here. The interface alone, with the
 * members DeviceClusterItem implements.
 */
package net.sharewire.googlemapsclustering;

public interface ClusterItem {
    double getLatitude();

    double getLongitude();

    String getTitle();

    String getSnippet();
}
