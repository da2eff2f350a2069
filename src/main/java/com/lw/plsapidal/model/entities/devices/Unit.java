/*
 * Unit held by each Device: id, imei, alias, heading, original mileage, a hasCanbus flag, and its
 * OnlineInfo. The constructor leaves OnlineInfo null, unlike Device's group and unit.
 */
package com.lw.plsapidal.model.entities.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Unit
{

    public long id;
    public String imei;
    public OnlineInfo onlineInfo;
    public String alias;
    public int heading;
    public double originalMileage;
    public boolean hasCanbus;

    public Unit()
    {
        this.heading = 0;
        this.hasCanbus = false;
    }
}
