/*
 * Push info for DeviceAlert notifications: message key, imei and alert id.
 */
package com.lw.plsapidal.model.entities.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertPayload
{
    public String messageKey;
    public String imei;
    public int alertId;
}
