/*
 * Static helpers with no shared state. They read a text asset line by line, compute the haversine
 * distance between two coordinates, check the network through Main.context, and check fine
 * location, asking for it when it is missing.
 */
package com.lw.tracking.mobile.cloudgps.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lw.tracking.mobile.cloudgps.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Utility {

    /**
     * Mean Earth radius; the distance result comes out in the same unit, km.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * One entry per non-blank line of the asset. A missing or unreadable asset gives an empty
     * list, never null.
     */
    public static ArrayList<String> readAssetFile(String fileName, Context context) {
        ArrayList<String> lines = new ArrayList<>();
        // try-with-resources closes the reader, and the asset stream under it, even when reading
        // throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank and whitespace-only lines are dropped, but kept lines are not trimmed: " a
                // " stays " a ".
                if (!line.trim().isEmpty())
                    lines.add(line);
            }
        } catch (IOException e) {
            Log.e("Exception", e.toString());
        }
        return lines;
    }

    /**
     * Great-circle (haversine) distance in km. Note the argument order: both latitudes, then both
     * longitudes, in degrees.
     */
    public static double calculateDistanceBetweenTwoPoints(double lat1, double lat2, double lon1, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // a is the haversine term, between 0 and 1 for real coordinates; atan2 of its root and the
        // root of 1 - a gives half the central angle.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // For example, lat 0,0 and lon 0,1 give dLon 0.01745 rad and a ≈ 7.6e-5, so the central
        // angle is ≈ 0.01745 and the distance ≈ 111.2 km.
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Whether the active network is connected. Main.context must be set.
     */
    public static boolean haveNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Main.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when fine location is held. Otherwise it asks for it with request code 0, which the
     * activity's onRequestPermissionsResult receives, and returns false.
     */
    public static boolean isLocationPermissionGranted(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The request is asynchronous, so this call still returns false; the caller learns the
        // answer only from the result callback.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        return false;
    }
}
