/*
 * Motion states tied to two-character codes, which the decoders match against the first two
 * characters of a sentence field.
 */
package com.lw.tracking.mobile.cloudgps.parsing.model.enums;

public enum MotionState {
    None("0"),
    Tow("16"),
    FakeTow("1A"),
    IgnitionOffRest("11"),
    IgnitionOffMotion("12"),
    IgnitionOnRest("21"),
    IgnitionOnMotion("22"),
    SensorRest("41"),
    SensorMotion("42");
    private final String rawValue;

    private MotionState(String val) {
        this.rawValue = val;
    }

    /**
     * Returns the code, so Tow prints "16"; use name() to get the constant's name.
     */
    @Override
    public String toString() {
        return rawValue;
    }
}
