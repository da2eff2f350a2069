/*
 * Stand-in for Play Core's InstallStatus (com.google.android.play.core.install.model, 1.x API),
 * part of the app store's in-app updates, which cannot run here.
 */
package com.google.android.play.core.install.model;

/**
 * Only four statuses here; the real class also has others, such as FAILED and CANCELED.
 */
public final class InstallStatus {
    public static final int DOWNLOADING = 2;
    public static final int INSTALLING = 3;
    public static final int INSTALLED = 4;
    public static final int DOWNLOADED = 11;

    private InstallStatus() {
    }
}
