/*
 * Result for GTIGN reports that extends ParsedMessage with a warning flag and an ignition state,
 * which starts as IGNITIONON unless it is changed later.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.results;

import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.IgnitionState;

public class GTIGNResult extends ParsedMessage {

    public GTIGNResult(ParsedMessage parsedMessage) {
        super(parsedMessage);
    }

    public GTIGNResult(String message) {
        super(message);
    }
    public boolean isIgnitionOnWarning;
    public IgnitionState ignitionState = IgnitionState.IGNITIONON;
}
