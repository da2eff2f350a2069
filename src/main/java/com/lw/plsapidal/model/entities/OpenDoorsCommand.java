/*
 * DeviceCommand that its constructor presets to the OpenDoors type. JSON can still set a different
 * type.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lw.plsapidal.model.enums.PLSEnums;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenDoorsCommand extends DeviceCommand {

    public OpenDoorsCommand() {
        this.type = PLSEnums.DeviceCommandType.OpenDoors;
    }
}
