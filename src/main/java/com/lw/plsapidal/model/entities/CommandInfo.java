/*
 * Pairs a uuid string with the DeviceCommand it refers to.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandInfo {

    public String uuid;
    public DeviceCommand deviceCommand;
}
