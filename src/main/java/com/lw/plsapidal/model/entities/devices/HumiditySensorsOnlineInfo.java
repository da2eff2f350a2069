package com.lw.plsapidal.model.entities.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Same shape as TemperatureSensorOnlineInfo, kept as a separate type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HumiditySensorsOnlineInfo
{
    public String code;
    public double value;
}
