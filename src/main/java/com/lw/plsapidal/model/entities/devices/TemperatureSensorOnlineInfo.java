/*
 * One temperature reading as a code plus numeric value, listed in OnlineInfo.
 */
package com.lw.plsapidal.model.entities.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TemperatureSensorOnlineInfo implements Serializable
{
    public String code;
    public double value;
}
