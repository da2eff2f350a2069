/*
 * Result for GTIGF reports that extends ParsedMessage with a warning flag and an ignition state,
 * which starts as IGNITIONOFF unless it is changed later.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.results;

import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.IgnitionState;

public class GTIGFResult extends ParsedMessage {

    public GTIGFResult(ParsedMessage parsedMessage) {
        super(parsedMessage);
    }

    public GTIGFResult(String message) {
        super(message);
    }
    public boolean sIgnitionOffWarning;
    public IgnitionState ignitionState = IgnitionState.IGNITIONOFF;
}
