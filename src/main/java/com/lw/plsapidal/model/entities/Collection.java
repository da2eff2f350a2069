/*
 * Generic list of items plus a separate total count. items starts empty, so a missing key yields
 * an empty list rather than null, and total is not derived from items.size().
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Collection<T> {

    public List<T> items = new ArrayList<T>();
    public long total;
}
