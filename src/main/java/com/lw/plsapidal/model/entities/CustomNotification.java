/*
 * Per-device notification setting with its id, owner user id, name and date string.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomNotification {

    public long id;
    public long deviceId;
    public String name;
    public String dateString;
    public long userId;
    /**
     * status and isRecurringDistance are boxed, so they stay null when omitted and need a null
     * check before unboxing. The two distance doubles default to 0.
     */
    public Boolean status;
    public Boolean isRecurringDistance;
    public double recurringDistanceInterval;
    public double nextDistanceNotification;
}
