/*
 * Business settings read from JSON. The strings start empty, so keys absent from the payload read
 * as empty rather than null.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Business {

    public int id;
    public String name = "";
    public String skin = "";
    public String commandsWebSocketServerUrl = "";
}
