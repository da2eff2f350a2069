/*
 * Decoding thresholds, filled with defaults by the no-argument constructor; each decoder here
 * builds a fresh instance per parse, so only these defaults apply.
 */
package com.lw.tracking.mobile.cloudgps.parsing.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings {

    public Settings(){
        // With 5, a fix passes when gpsAccuracy is 1 to 5; 0 or 6 fails.
        gpsMinAccuracy = 5;
        maxVoltage = 4.15f;
        minVoltage = 3.5f;

        externalBatteryMinVoltage = 11800;
        lowBatteryAlertLevel = 20;
        virtualIgnitionAllowedReportTypes= new String[]{ "2", "4", "5" };
    }

    public int gpsMinAccuracy;

    public double maxVoltage;

    public double minVoltage;

    public int lowBatteryAlertLevel;

    public int externalBatteryMinVoltage;

    public String[] virtualIgnitionAllowedReportTypes;

}
