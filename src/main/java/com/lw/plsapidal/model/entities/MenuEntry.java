/*
 * Visibility flag keyed by an identifier string.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuEntry {

    public String identifier;
    public boolean visible;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isVisible() {
        return visible;
    }

    /**
     * Unboxes the argument into a primitive, so passing null throws NullPointerException.
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
