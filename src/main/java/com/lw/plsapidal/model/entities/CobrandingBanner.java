/*
 * Holds a banner's name and its image as a ParseFile, the Parse SDK's reference to a stored file,
 * rather than as raw bytes.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.parse.ParseFile;

/**
 * The co-branding banner of a distribution channel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CobrandingBanner {

    public String name;
    public ParseFile image;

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
}
