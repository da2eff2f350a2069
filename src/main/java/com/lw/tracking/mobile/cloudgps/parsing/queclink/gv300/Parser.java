/*
 * Routes a sentence to the decoder registered for its five-character message name; this unit type
 * registers only GTHBM, and any other name yields null rather than an error.
 */
package com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300;

import com.lw.tracking.mobile.cloudgps.parsing.core.IParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.ISentenceParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.UnitTypes;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.decoders.GTHBM;

import java.util.HashMap;
import java.util.Map;

public class Parser implements IParser {
    private UnitTypes type = UnitTypes.GV300;
    private Map<String, ISentenceParser> decoders = new HashMap<String, ISentenceParser>();

    public Parser() {
        decoders.put ("GTHBM", new GTHBM());
    }

    @Override
    public ParsedMessage tryParse(String message) throws Exception {

        // The name is the five characters after the first colon, so +RESP:GTHBM,... gives GTHBM.
        String key = message.substring(message.indexOf(':') + 1, message.indexOf(':') + 6);
        if (!decoders.containsKey(key))
            return null;
        ISentenceParser decoder = decoders.get(key);
        return decoder.parse(message);

    }
}
