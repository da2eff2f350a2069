/*
 * Stand-in for Play Core's AppUpdateType (com.google.android.play.core.install.model, 1.x API),
 * part of the app store's in-app updates, which cannot run here.
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
