/*
 * Pairs a unit string with a unitName string read from JSON.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FuelAverageConsumptionUnit {

    public String unit;
    public String unitName;
}
