/*
 * Lookup entry holding one name string mapped from JSON, with any other keys dropped.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AutomotorBrand {

    public String name;
}
