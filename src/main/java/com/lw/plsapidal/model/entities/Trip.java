/*
 * Trip summary with start and end coordinates and addresses, epoch times held as doubles, a trip
 * number, elapsed minutes and a nested Scoreboard.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {

    public long id;
    public double epochEndedOn;
    public double epochStartedOn;
    public double startLatitude;
    public double startLongitude;
    public String startAddress;
    public double endLatitude;
    public double endLongitude;
    public String endAddress;
    public int tripNumber;
    public int elapsedTimeInMinutes;
    /**
     * Stays null if the JSON omits it, so check it before reading metrics.
     */
    public Scoreboard scoreboard;
}
