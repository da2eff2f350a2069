/*
 * Decodes a GTHBM report, which must split into exactly 22 comma fields, into a GTHBMResult tagged
 * HarshBehavior. Common.DecodeBasicSentence builds the base message, and one character of field 5
 * chooses which harsh-event flag to raise on the result.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders;

import com.lw.tracking.mobile.cloudgps.parsing.core.ISentenceParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.gv.Common;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.results.GTHBMResult;

public class GTHBM implements ISentenceParser {

    @Override
    public ParsedMessage parse(String sentence) throws Exception {

        GTHBMResult res;

        String[] parts = sentence.split(",");

        // Checked before any decoding, so a wrongly sized sentence never reaches Common.
        if (parts.length != 22) {
            throw new Exception("GTHBM sentence with wrong tokens length.");
        }

        // The report name is passed alongside the sentence rather than read back from it.
        ParsedMessage baseMessage = Common.DecodeBasicSentence(sentence, "GTHBM");
        res = new GTHBMResult(baseMessage);
        res.messageType = MessageTypes.HarshBehavior;
        // The second character of field 5 picks the flag: with "41" it is 1, setting
        // isHarshAcceleration. A digit outside 0-5 sets no flag, a non-digit throws
        // NumberFormatException and a field under two characters throws
        // StringIndexOutOfBoundsException.
        int harshIdx = Integer.parseInt(parts[5].substring(1, 2));

        switch (harshIdx) {
            case 0: {
                res.isHarshBraking = true;
                break;
            }
            case 1: {
                res.isHarshAcceleration = true;
                break;
            }
            case 2: {
                res.isHarshTurn = true;
                break;
            }
            case 3: {
                res.isHarshBrakingAndTurn = true;
                break;
            }
            case 4: {
                res.isHarshAccelerationAndTurn = true;
                break;
            }
            case 5: {
                res.isHarshUnknown = true;
                break;
            }
        }
        return res;
    }
}
