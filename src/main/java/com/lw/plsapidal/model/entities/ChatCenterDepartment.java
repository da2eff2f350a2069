/*
 * Holds a department's name and availability as Jackson maps them; availability has a setter and
 * is read only through the public field.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A department of the chat center.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatCenterDepartment {

    public String name;
    public boolean available;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
