/*
 * Stand-in for Play Core's InstallStateUpdatedListener (com.google.android.play.core.install,
 * 1.x API), part of the app store's in-app updates, which cannot run here.
 */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
