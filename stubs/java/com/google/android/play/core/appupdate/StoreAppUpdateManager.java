/*
 * Stand-in for the app store behind Play Core's in-app updates (1.x API), which cannot run here.
 * The store has no update for the app unless a test offers one with offerUpdate. The offer is
 * made to one application object, so an app started afresh (each test's) has none again.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StoreAppUpdateManager implements AppUpdateManager {
    /**
     * The store's update screen, started for a result; its answer reaches the activity's
     * onActivityResult.
     */
    public static final String ACTION_UPDATE_FLOW = "stubs.appstore.UPDATE_FLOW";

    private static Context offeredTo;
    private static Set<Integer> offeredTypes = Collections.emptySet();
    private static boolean downloaded;

    private final Context application;
    /** A listener registered again is held once, as the store's registry holds it. */
    private final Set<InstallStateUpdatedListener> listeners = new LinkedHashSet<>();

    StoreAppUpdateManager(Context application) {
        this.application = application;
    }

    /**
     * For tests only: the store offers an update to the app that context belongs to, allowing the
     * given update types (AppUpdateType).
     */
    public static synchronized void offerUpdate(Context context, int... allowedUpdateTypes) {
        offeredTo = context.getApplicationContext();
        offeredTypes = new HashSet<>();
        for (int type : allowedUpdateTypes)
            offeredTypes.add(type);
        downloaded = false;
    }

    @Override
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        synchronized (StoreAppUpdateManager.class) {
            if (offeredTo == application)
                return Task.succeeded(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, offeredTypes));
            return Task.succeeded(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, Collections.emptySet()));
        }
    }

    @Override
    public synchronized void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the store's update screen. A flexible update then downloads in the background and
     * the listeners hear DOWNLOADING and DOWNLOADED. False when the info offers no update of
     * that type.
     */
    @Override
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int updateType, Activity activity, int requestCode) {
        if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                || !appUpdateInfo.isUpdateTypeAllowed(updateType))
            return false;
        // An immediate update installs nothing here and leaves the offer in place, while on a
        // phone the store installs it and restarts the app.
        activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW), requestCode);
        // The download is reported as soon as the screen starts, whatever answer the screen later
        // gives, while on a phone a flexible download begins only once the user accepts it.
        if (updateType == AppUpdateType.FLEXIBLE) {
            synchronized (StoreAppUpdateManager.class) {
                downloaded = true;
            }
            report(InstallStatus.DOWNLOADING);
            report(InstallStatus.DOWNLOADED);
        }
        return true;
    }

    /**
     * Installs a downloaded flexible update: the listeners hear INSTALLING and INSTALLED, and
     * the store has no update for the app any more. Fails when nothing was downloaded.
     */
    @Override
    public Task<Void> completeUpdate() {
        synchronized (StoreAppUpdateManager.class) {
            if (!downloaded || offeredTo != application)
                return Task.failed(new IllegalStateException("No downloaded update to install"));
            offeredTo = null;
            offeredTypes = Collections.emptySet();
            downloaded = false;
        }
        // The listeners hear INSTALLED and the app keeps running, while on a phone completing a
        // flexible update installs it and restarts the app.
        report(InstallStatus.INSTALLING);
        report(InstallStatus.INSTALLED);
        return Task.succeeded(null);
    }

    /**
     * On the main thread, to the listeners registered when the report runs.
     */
    private void report(int installStatus) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<InstallStateUpdatedListener> current;
            synchronized (this) {
                current = new ArrayList<>(listeners);
            }
            for (InstallStateUpdatedListener listener : current)
                listener.onStateUpdate(new InstallState(installStatus));
        });
    }
}
