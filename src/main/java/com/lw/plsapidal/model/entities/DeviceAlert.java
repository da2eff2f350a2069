/*
 * Alert event mapped from JSON: the device imei, its position and speed, a message key, a nested
 * DeviceAlertBody and a generation time held as a double.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlert {

    public String address;
    public DeviceAlertBody body;
    public double epochGenerateTime;
    public String imei;
    public double lat;
    public double lng;
    public String messageKey;
    public double speed;
}
