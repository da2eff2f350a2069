/*
 * Implemented by each decoder here: raw sentence in, ParsedMessage subclass out.
 */
package com.lw.tracking.mobile.cloudgps.parsing.core;

public interface ISentenceParser {
    ParsedMessage parse(String sentence) throws Exception;
}
