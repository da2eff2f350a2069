/*
 * Plain data holder for one route point of a driving section: position, motion, alert fields,
 * zone, time and mileage, each with a zero or empty default.
 */
package com.lw.tracking.mobile.cloudgps.background.spl.devices;

public class DrivingSectionPoint {
    public double lat = 0;
    public double lng = 0;
    public long speed = 0;
    public long heading = 0;
    public int height = 0;
    public int accuracy = 0;
    public int alertId = 0;
    public String alertText = "";
    public String zone = "";
    public long date = 0;
    public long mileage = 0;
}
