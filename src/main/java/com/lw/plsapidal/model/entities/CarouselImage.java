/*
 * Carries one carousel image record as Jackson maps it, with public fields that the getters and
 * setters mirror; unknown JSON keys are skipped.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One carousel image: its URL, whether it is a background or content image, and its place.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarouselImage {

    public String urlImage;
    public String type;
    /**
     * Place of the image among the others; an absent key leaves it at 0.
     */
    public int order;

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
