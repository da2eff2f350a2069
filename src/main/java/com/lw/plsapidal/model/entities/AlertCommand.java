/*
 * Wraps a single AlertInfo for JSON mapping. Extra JSON keys are skipped instead of making
 * deserialization fail.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertCommand implements Serializable {

    public AlertInfo alertInfo;
}
