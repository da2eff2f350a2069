/*
 * Latitude and longitude held as doubles; absent values read as 0.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    public double lat;
    public double lng;
}
