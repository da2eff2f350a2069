/*
 * A one-method holder for the device's time-zone offset.
 */
package com.lw.plsapidal.utils;

import java.util.TimeZone;

public class Utils {

    /**
     * Whole hours of the phone's zone offset now, as the app's Main.getTimeZone gives it.
     */
    public static int getTimeZone() {
        // Integer division drops the fraction: +5:30 is 19,800,000 ms, which gives 5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
    }
}
