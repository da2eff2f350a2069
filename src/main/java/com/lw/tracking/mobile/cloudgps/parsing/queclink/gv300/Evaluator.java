/*
 * Accepts a comma-separated sentence for this unit type only when its first field carries a
 * +RESP:, +BUFF: or +ACK: header and its second field is a six-character protocol version.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300;

import com.lw.tracking.mobile.cloudgps.parsing.core.IEvaluator;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.UnitTypes;

public class Evaluator implements IEvaluator {
    private UnitTypes type = UnitTypes.GV300;

    /**
     * Method for underlying building block for sentence evaluation.
     *
     *
     * @param message The message to be evaluated.
     */
    @Override
    public boolean evaluate(String message) throws Exception {

        String[] tokens = message.split(",");
        if (tokens.length < 2)
            throw new Exception("Sentence with wrong tokens length.");

        if (!(tokens[0].contains("+RESP:") || tokens[0].contains("+BUFF:") || tokens[0].contains("+ACK:")))
            return false;

        // For example 060402 is accepted since it starts with 06, while 0604 is rejected for its
        // length.
        if (tokens[1].length() == 6) {
            String protocolVersion = tokens[1].substring(0, 2);
            return protocolVersion.equals("06");
        } else {
            return false;
        }

    }
}
