/*
 * Stand-in for Play Core's AppUpdateInfo (com.google.android.play.core.appupdate, 1.x API), part
 * of the app store's in-app updates, which cannot run here. What the store offers this app.
 */
package com.google.android.play.core.appupdate;

import java.util.Set;

public final class AppUpdateInfo {
    private final int updateAvailability;
    private final Set<Integer> allowedUpdateTypes;

    AppUpdateInfo(int updateAvailability, Set<Integer> allowedUpdateTypes) {
        this.updateAvailability = updateAvailability;
        this.allowedUpdateTypes = allowedUpdateTypes;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return allowedUpdateTypes.contains(updateType);
    }
}
