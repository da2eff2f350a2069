/*
 * Ignition state a decoder records; GTIGF sets IGNITIONOFF.
 */
package com.lw.tracking.mobile.cloudgps.parsing.model.enums;

public enum IgnitionState {
    NONE,
    IGNITIONON,
    IGNITIONOFF;
}
