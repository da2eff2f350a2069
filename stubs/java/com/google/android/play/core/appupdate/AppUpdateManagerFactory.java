/*
 * Stand-in for Play Core's AppUpdateManagerFactory (com.google.android.play.core.appupdate, 1.x
 * API), part of the app store's in-app updates, which cannot run here.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new StoreAppUpdateManager(context.getApplicationContext());
    }
}
