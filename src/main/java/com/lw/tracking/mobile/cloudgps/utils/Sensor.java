/*
 * Plain holder pairing a sensor's number with its value, both kept as strings.
 */
package com.lw.tracking.mobile.cloudgps.utils;

public class Sensor {
    public String Number;
    public String Value;
}
