/*
 * Turns a raw sentence into a ParsedMessage, and may throw on failure.
 */
package com.lw.tracking.mobile.cloudgps.parsing.core;

public interface IParser {
    ParsedMessage tryParse(String sentence) throws Exception;
}
