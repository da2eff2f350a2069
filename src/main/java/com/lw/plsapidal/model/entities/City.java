/*
 * Holds one city name mapped from JSON and tolerates extra keys.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class City {

    public String name;
}
