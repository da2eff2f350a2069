/*
 * Callback a host activity implements for coach mark close and custom button taps.
 */
package com.lw.tracking.mobile.cloudgps.utils;

public interface CoachMarkInterface {
    void onCustomCoachMarkButtonClick();
}
