/*
 * Keeps only the creation time of the lead account as a java.util.Date; any other keys in the
 * mapped JSON are ignored.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Date;

/**
 * The lead account of this installation on Parse; one per installation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LeadAccount {

    public Date createdAt;

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
