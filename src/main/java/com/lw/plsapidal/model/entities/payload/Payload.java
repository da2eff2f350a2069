/*
 * Serializable notification body holding userId and isLocalized as strings, unlike
 * NotificationPayload's number and boolean, plus a PushInfo and a DeviceAlertBody message.
 */
package com.lw.plsapidal.model.entities.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lw.plsapidal.model.entities.DeviceAlertBody;
import com.lw.plsapidal.model.entities.PushInfo;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Payload implements Serializable
{
    public String userId;
    public String isLocalized;
    public PushInfo pushInfo;
    public DeviceAlertBody message;
}
