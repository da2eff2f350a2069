/*
 * Pairs a terms text with its name, both plain strings mapped by Jackson, with unknown JSON keys
 * ignored and absent keys left null.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A named terms-and-conditions text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TermAndCondition {

    public String name;
    public String text;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
