/*
 * Result type for GTFRI reports that adds no fields, built from a filled ParsedMessage or a raw
 * sentence.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.results;

import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;

public class GTFRIResult extends ParsedMessage {

    public GTFRIResult(ParsedMessage parsedMessage) {
        super(parsedMessage);
    }

    public GTFRIResult(String message) {
        super(message);
    }
}
