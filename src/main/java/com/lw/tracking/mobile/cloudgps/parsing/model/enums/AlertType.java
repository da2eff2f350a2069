/*
 * Alert kinds, each tied to a fixed integer id from getInt; None is -1. Ids do not follow
 * declaration order, so ordinal() cannot stand in for them.
 */
package com.lw.tracking.mobile.cloudgps.parsing.model.enums;

public enum AlertType {

    None(-1),
    HarshBehaviorAcceleration(69),
    HarshBehaviorBraking(70),
    HarshBehaviorTurn(108),
    HarshBehaviorBrakingAndTurn(109),
    HarshBehaviorAccelerationAndTurn(110),
    Speeding(200),
    Gps(300),
    SpeedingByRoadSegment(111);
    private final int alertId;

    private AlertType(int val) {
        this.alertId = val;
    }

    public int getInt()
    {
        return alertId;
    }
}
