/*
 * DeviceCommand whose constructor sets the type to RequestLocation. All other fields keep
 * DeviceCommand's defaults.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lw.plsapidal.model.enums.PLSEnums;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestLocationCommand extends DeviceCommand {

    public RequestLocationCommand() {
        this.type = PLSEnums.DeviceCommandType.RequestLocation;
    }
}
