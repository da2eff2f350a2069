/*
 * Sensor kinds with integer codes read through getInt; None is 0.
 */
package com.lw.tracking.mobile.cloudgps.parsing.model.enums;

public enum SensorType {
    None(0),
    Humidity(1);
    private final int rawValue;

    private SensorType(int val) {
        this.rawValue = val;
    }

    public int getInt()
    {
        return rawValue;
    }
}
