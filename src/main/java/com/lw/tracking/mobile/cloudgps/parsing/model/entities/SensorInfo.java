/*
 * Jackson-mapped single sensor reading; unknown JSON properties are ignored and absent ones keep
 * Java defaults.
 */
package com.lw.tracking.mobile.cloudgps.parsing.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.SensorType;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SensorInfo {
    public String sensorId;
    public int sensorIndex;
    public SensorType sensorType;
    public int sensorValue;
    public Date sampleDate;
}
