package com.lw.plsapidal.utils;

import java.util.TimeZone;

public class Utils {

    /**
     * Whole hours of the phone's zone offset at the epoch, as the app's Main.getTimeZone gives it.
     */
    public static int getTimeZone() {
        return TimeZone.getDefault().getOffset(0) / (1000 * 60 * 60);
    }
}
