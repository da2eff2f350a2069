/*
 * DeviceCommand plus a socket_id string, which defaults to empty like the inherited strings.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceCommandLegacy extends DeviceCommand implements Serializable {

    public String socket_id = "";
}
