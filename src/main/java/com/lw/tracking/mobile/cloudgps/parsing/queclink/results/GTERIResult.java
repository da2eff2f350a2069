/*
 * Result type for GTERI reports that adds no fields, built from a filled ParsedMessage or a raw
 * sentence.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.results;

import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;

public class GTERIResult extends ParsedMessage {

    public GTERIResult(ParsedMessage parsedMessage) {
        super(parsedMessage);
    }

    public GTERIResult(String message) {
        super(message);
    }
}
