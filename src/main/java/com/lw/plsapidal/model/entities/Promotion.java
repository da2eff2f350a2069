/*
 * Holds one promotion as Jackson maps it: a name, a ParseFile image with its width and height, and
 * an action type and destination URL. The action type and URL have only setters and are read
 * through their public fields.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.parse.ParseFile;

/**
 * A promotion shown for a distribution channel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Promotion {

    public String name;
    public ParseFile image;
    /**
     * Absent size keys leave width and height at 0.
     */
    public int width;
    public int height;
    public String actionType;
    public String destinationUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParseFile getImage() {
        return image;
    }

    public void setImage(ParseFile image) {
        this.image = image;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }
}
