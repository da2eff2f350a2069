/*
 * Recognises sentences from this unit variant: the header must be +RESP:, +BUFF: or +ACK:, and the
 * six-character second field must begin with 2786.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300wins;

import com.lw.tracking.mobile.cloudgps.parsing.core.IEvaluator;

public class Evaluator implements IEvaluator {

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

        // For example 278601 passes, while 2786 alone fails on length before the prefix is
        // compared.
        if (tokens[1].length() == 6) {
            String protocolVersion = tokens[1].substring(0, 4);
            return protocolVersion.compareTo("2786") == 0;
        } else {
            return false;
        }

    }
}
