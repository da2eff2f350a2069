/*
 * DeviceCommand set to the OverSpeed type, with a validity, minimum and maximum speed, and a send
 * interval.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lw.plsapidal.model.enums.PLSEnums;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpeedSettingCommand extends DeviceCommand {

    public int validity;
    public int min_speed;
    public int max_speed;
    public int send_interval;

    /**
     * The zero assignments repeat Java's int defaults, so only the type line changes inherited
     * state.
     */
    public SpeedSettingCommand() {
        this.type = PLSEnums.DeviceCommandType.OverSpeed;
        this.validity = 0;
        this.max_speed = 0;
        this.min_speed = 0;
        this.send_interval = 0;
    }
}
