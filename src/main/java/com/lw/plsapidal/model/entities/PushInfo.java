/*
 * Extends AlertInfo with a uuid, empty by default, and the DeviceCommandLegacy it carries.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PushInfo extends AlertInfo implements Serializable {


    public String uuid = "";
    public DeviceCommandLegacy deviceCommand;
}
