/*
 * Holds an alert's numeric id, a message key string and an imei. alertId reads 0 when the JSON
 * leaves it out.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertInfo {

    public int alertId;
    public String messageKey;
    public String imei;
}
