/*
 * Extends Device with vehicle details read from JSON, and unknown keys are ignored.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lw.plsapidal.model.entities.devices.Device;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Automotor extends Device{

    public String plate;
    public String alias;
    public String brand;
    public String auto_model;
    public int year;
    public String color1;
    public String insurance_company;
    public String insurance_code;
    public Date seguro_expiration_date;
    public String ramv_cpn;
    /**
     * These boxed Doubles stay null when the JSON omits them, unlike year, which falls back to 0.
     * Callers must null-check them before unboxing.
     */
    public Double cylinder_capacity;
    public Double fuel_price;
    public Double original_mileage;
    public String fuelAverageConsumptionUnit;
}
