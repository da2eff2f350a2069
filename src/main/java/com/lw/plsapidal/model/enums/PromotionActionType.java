/*
 * String-backed enum whose toString returns the stored raw text, which matches each constant's
 * name here.
 */
package com.lw.plsapidal.model.enums;

public enum PromotionActionType
{
    OpenChat("OpenChat"),
    CallUrl("CallUrl"),
    DoNothing("DoNothing");

    private final String rawValue;
    PromotionActionType(String value) {
        rawValue = value;
    }

    @Override
    public String toString() {
        return this.rawValue;
    }
}
