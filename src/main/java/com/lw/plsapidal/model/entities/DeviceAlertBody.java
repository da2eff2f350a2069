/*
 * Three optional text fields read from a nested JSON object; any that are missing stay null.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlertBody {

    public String en;
    public String es;
    public String pt;
}
