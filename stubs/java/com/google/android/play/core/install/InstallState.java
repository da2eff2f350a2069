/*
 * Stand-in for Play Core's InstallState (com.google.android.play.core.install, 1.x API), part of
 * the app store's in-app updates, which cannot run here. One step of an update's download and
 * install.
 */
package com.google.android.play.core.install;

public final class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
