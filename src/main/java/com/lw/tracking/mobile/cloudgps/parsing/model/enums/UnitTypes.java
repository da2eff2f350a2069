/*
 * Device models, each with an integer code from getInt; None is 0 and the rest run 1 to 10 in
 * declaration order.
 */
package com.lw.tracking.mobile.cloudgps.parsing.model.enums;

public enum UnitTypes {
    None(0),
    GV300(1),
    GV300N(2),
    GV55N(3),
    GV75(4),
    GL100(5),
    GL200(6),
    SkyPatrol(7),
    SkyCondor(8),
    Teltonika(9),
    GV300Wins(10);

    private final int unitType;

    private UnitTypes(int val) {
        this.unitType = val;
    }

    public int getInt()
    {
        return unitType;
    }
}
