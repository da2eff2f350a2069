/*
 * Category a decoder stamps on its result, such as GPS or IGNITIONOFF.
 */
package com.lw.tracking.mobile.cloudgps.parsing.core;

public enum MessageTypes {
    HarshBehavior, GPS, IGNITIONON, IGNITIONOFF, SPEEDING;

}
