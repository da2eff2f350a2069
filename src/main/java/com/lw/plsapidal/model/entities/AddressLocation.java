/*
 * Pairs a free-text address with a Position, so JSON that holds both maps into one object.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressLocation {
    public String address;
    public Position coordinates;
}
