/*
 * Push info for MaintenanceReminder notifications, holding only an imei.
 */
package com.lw.plsapidal.model.entities.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MaintenancePayload
{
    public String imei;
}
