/*
 * Group id and name referenced by Device; each new Device creates an empty one.
 */
package com.lw.plsapidal.model.entities.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceGroup
{
    public long id;
    public String name;
}
