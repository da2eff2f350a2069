/*
 * Record that pairs an imei with a short URL and a token. It also holds boxed coordinates that
 * stay null when absent, a creation date and a validity time.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TraceEvent {

    public boolean isExpired;
    public String imei;
    public String  shortUrl;
    public String token;
    public Double latitude;
    public Double longitude;
    public Date createOn;
    public int validityTime;
}
