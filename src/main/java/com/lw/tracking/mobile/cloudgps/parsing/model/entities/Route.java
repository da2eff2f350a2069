/*
 * Jackson-mapped point with an alert flag and id; unknown JSON properties are ignored.
 */
package com.lw.tracking.mobile.cloudgps.parsing.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Route {
    public Route(){}

    public boolean isAlert = false;

    public int alertId = 0;

    public double latitude = 0;

    public double longitude = 0;

    /**
     * Epoch milliseconds at construction, kept when the JSON omits this field.
     */
    public long epochGeneratedTime = new Date().getTime();
}
