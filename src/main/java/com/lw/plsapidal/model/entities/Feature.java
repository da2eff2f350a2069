/*
 * Entry with an id, a name and a separate integer code.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {

    public int id;
    public String name;
    public int code;
}
