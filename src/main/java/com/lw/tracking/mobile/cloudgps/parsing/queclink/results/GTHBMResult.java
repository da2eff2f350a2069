/*
 * Result for GTHBM reports: a ParsedMessage plus six harsh-driving flags, all false until set,
 * built either from a filled ParsedMessage or from the raw sentence.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.results;

import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;

public class GTHBMResult extends ParsedMessage {
    public boolean isHarshAcceleration;

    public boolean isHarshBraking;

    public boolean isHarshUnknown;

    public boolean isHarshTurn;

    public boolean isHarshAccelerationAndTurn;

    public boolean isHarshBrakingAndTurn;


    public GTHBMResult(ParsedMessage parsedMessage) {
        super(parsedMessage);
    }

    public GTHBMResult(String message) {
        super(message);
    }
}
