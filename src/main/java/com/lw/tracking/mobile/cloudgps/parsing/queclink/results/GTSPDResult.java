/*
 * Result type for GTSPD reports that adds no fields, built from a filled ParsedMessage or a raw
 * sentence.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.results;

import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;

public class GTSPDResult extends ParsedMessage {

    public GTSPDResult(ParsedMessage parsedMessage) {
        super(parsedMessage);
    }

    public GTSPDResult(String message) {
        super(message);
    }
}
