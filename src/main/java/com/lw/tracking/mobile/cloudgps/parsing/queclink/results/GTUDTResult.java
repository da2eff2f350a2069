package com.lw.tracking.mobile.cloudgps.parsing.queclink.results;

import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;

import java.util.Date;

/**
 * Extra fields are filled by the GTUDT decoder from fixed token positions, e.g. azimuth from field
 * 12 and backup battery level from field 35.
 */
public class GTUDTResult extends ParsedMessage {
    public GTUDTResult(ParsedMessage parsedMessage) {
        super(parsedMessage);
    }

    public GTUDTResult(String message) {
        super(message);
    }

    /* Azimuth */
    public int azimuth;

    /* External GNSS Antenna Status */
    public int externalGnssAntenna;

    /* Number of GNSS satellites */
    public int gsvNumber;

    /* GEO Fence Status */
    public boolean geoFenceStatus;

    /* Analog Input VCC Value 1 (mV)*/
    public int analogInputVcc1;

    /* Analog Input VCC Value 2 (mV)*/
    public int analogInputVcc2;

    /* Digital Input */
    public int digitalInput;

    /* External Power VCC Value (mV)*/
    public long externalPowerVcc;

    /* Backup Battery Level (0-100) */
    public float backupBatteryLevel;

    /* Charging Status */
    public boolean charging;

    public Date hmc;
}
