/*
 * Keeps activity recognition running as a foreground service, asking for detected-activity updates
 * every 5 seconds and delivering them to DetectedActivitiesIntentService through a PendingIntent.
 * onCreate builds a GoogleApiClient for the ActivityRecognition API, prepares the PendingIntent
 * and calls startForeground with the shared notification. onStartCommand connects the client and
 * requests updates, and onDestroy disconnects it and removes the updates tied to the same
 * PendingIntent. The client callbacks only log, except suspension, which also reconnects.
 */
package com.lw.tracking.mobile.cloudgps.background.spl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.lw.tracking.mobile.cloudgps.background.ForegroundServicesNotification;
import com.lw.tracking.mobile.cloudgps.core.Log.LoggingSystemRepository;

public class MovementDetector extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Returned by onBind so bound clients can reach this instance.
     */
    public class MovementDetectorBinder extends Binder {
        public MovementDetector service = MovementDetector.this;
    }

    private PendingIntent pendingIntent = null;
    private Binder binder = new MovementDetectorBinder();
    private GoogleApiClient googleApiClient = null;

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        new LoggingSystemRepository().log("googleApiClient", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        new LoggingSystemRepository().log("googleApiClient", "onConnectionSuspended " + cause);
        // Reconnects right away after a suspension instead of waiting for another start command.
        this.googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        new LoggingSystemRepository().log("googleApiClient", "Connected to google api client");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.googleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        this.initPullMode();

        // Runs in onCreate, so the service is already in the foreground before any start command
        // is handled.
        this.startForeground(ForegroundServicesNotification.getInstance().getNotificationId(), ForegroundServicesNotification.getInstance().getNotification(this.getApplicationContext()));
    }

    private void initPullMode() {
        // Request code 101 with FLAG_UPDATE_CURRENT identifies one PendingIntent, so onDestroy
        // removes the same updates that onStartCommand requested.
        this.pendingIntent = PendingIntent.getService(this.getApplicationContext(), 101, new Intent(getApplication(), DetectedActivitiesIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.googleApiClient.connect();

        int detectionIntervalMillis = 5000;
        // Updates are requested through the client from ActivityRecognition.getClient, not through
        // googleApiClient; each start command repeats the request with the same PendingIntent.
        ActivityRecognition.getClient(this.getApplicationContext())
                .requestActivityUpdates(detectionIntervalMillis, this.pendingIntent);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.googleApiClient.disconnect();
        // Removal is skipped when no PendingIntent was built.
        if (this.pendingIntent != null)
            ActivityRecognition.getClient(this.getApplicationContext()).removeActivityUpdates(this.pendingIntent);
    }
}
