/*
 * Tests a raw sentence and answers true or false; may throw.
 */
package com.lw.tracking.mobile.cloudgps.parsing.core;

public interface IEvaluator {
    boolean evaluate(String sentence) throws Exception;
}
