/*
 * Stand-in for Play Core's UpdateAvailability (com.google.android.play.core.install.model, 1.x
 * API), part of the app store's in-app updates, which cannot run here.
 */
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {
    }
}
