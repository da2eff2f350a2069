/*
 * DeviceCommand whose constructor replaces the default None type with InmobilizeOff. A type key in
 * incoming JSON still overrides it.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lw.plsapidal.model.enums.PLSEnums;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeinmobilizeCommand extends DeviceCommand {
    public DeinmobilizeCommand() {
        this.type = PLSEnums.DeviceCommandType.InmobilizeOff;
    }
}
