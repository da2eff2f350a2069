/*
 * Maps each supported message name to a sentence decoder and hands a raw sentence to the matching
 * one. Seven names are registered in the constructor: six decoders from the shared queclink
 * package and a GTUDT decoder specific to this variant. One instance of each is built per Parser
 * and reused for every call. An unregistered name gives null, so the caller can treat it as
 * unsupported.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300wins;

import com.lw.tracking.mobile.cloudgps.parsing.core.IParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.ISentenceParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.UnitTypes;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders.GTERI;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders.GTFRI;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders.GTHBM;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders.GTIGF;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders.GTIGN;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders.GTSPD;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300wins.decoders.GTUDT;

import java.util.HashMap;
import java.util.Map;

public class Parser implements IParser {
    private UnitTypes type = UnitTypes.GV300Wins;

    private Map<String, ISentenceParser> decoders = new HashMap<String, ISentenceParser>();

    public Parser() {
        decoders.put ("GTHBM", new GTHBM());
        decoders.put ("GTUDT", new GTUDT());
        decoders.put ("GTIGN", new GTIGN());
        decoders.put ("GTIGF", new GTIGF());
        decoders.put ("GTSPD", new GTSPD());
        decoders.put ("GTFRI", new GTFRI());
        decoders.put ("GTERI", new GTERI());
    }

    @Override
    public ParsedMessage tryParse(String message) throws Exception {

        // With +RESP:GTUDT,... the first colon is at index 5, so characters 6 to 10 give the key
        // GTUDT.
        String key = message.substring(message.indexOf(':') + 1, message.indexOf(':') + 6);
        if (!decoders.containsKey(key))
            return null;
        ISentenceParser decoder = decoders.get(key);
        return decoder.parse(message);

    }
}
