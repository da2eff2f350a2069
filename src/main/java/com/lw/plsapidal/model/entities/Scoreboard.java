/*
 * Metrics that Trip nests. Counts of harsh or sudden events are ints, while distance, speeds and
 * score are doubles, and all read zero when absent.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Scoreboard {

    public int suddenBreakings;
    public double distance;
    public double maxSpeed;
    public int overSpeeds;
    public double averageSpeed;
    public double score;
    public int harshBrakingOverStraightway;
    public int harshBrakingOverTurn;
    public int harshAccelerationOverStraightway;
    public int harshAccelerationOverTurn;
    public int harshTurns;
    public int harshAccelerations;
}
