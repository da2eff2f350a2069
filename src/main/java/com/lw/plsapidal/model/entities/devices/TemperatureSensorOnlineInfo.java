package com.lw.plsapidal.model.entities.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Same shape as HumiditySensorsOnlineInfo, kept as a separate type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemperatureSensorOnlineInfo
{
    public String code;
    public double value;
}
