/*
 * Plain holder for one location fix with its accuracy, bearing, battery and activity details;
 * AppStateManager saves it and restores it as the last known location. The defaults describe an
 * unset fix: DetectedActivity.UNKNOWN, the int value of AlertType.None and MessageTypes.GPS, while
 * accuracyTag alone starts as null.
 */
package com.lw.tracking.mobile.cloudgps.background.spl.devices;

import com.google.android.gms.location.DetectedActivity;
import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.AlertType;

public class GpsDataPayload {
    public long generatedTimeAsEpoch = 0;
    public long messageTimeAsEpoch = 0;
    public double lat = 0;
    public double lng = 0;
    public float speed = 0;
    public float accuracy = 0;
    public String accuracyTag = null;
    public double altitude = 0;
    public float batteryPercentage = 0;
    public boolean hasBearing = false;
    public float bearing = 0;
    public float bearingAccuracyDegrees = 0;
    public String provider = "";
    public float speedAccuracyMetersPerSecond = 0;
    public float verticalAccuracyMeters = 0;
    public int detectedActivity = DetectedActivity.UNKNOWN;
    public boolean wasCurving = false;

    public int alertType = AlertType.None.getInt();

    public MessageTypes messageType = MessageTypes.GPS;
}
