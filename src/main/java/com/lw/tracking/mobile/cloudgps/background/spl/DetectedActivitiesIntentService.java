/*
 * Turns activity-recognition results into a single app-wide "current activity" and announces only
 * the changes. Results whose most probable activity is unknown or tilting are dropped. Any other
 * type that differs from the stored type is saved in AppStateManager together with a
 * still-entering time. The change is then broadcast under the LAST_DETECTED_ACTIVITY action, which
 * GpsDataPayloadsCollector listens for.
 */
package com.lw.tracking.mobile.cloudgps.background.spl;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;

public class DetectedActivitiesIntentService extends IntentService {

    public DetectedActivitiesIntentService() {

        super("DetectedActivitiesIntentService");

    }

    @Override

    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        // Intents without recognition data are ignored before extraction is attempted.
        if (!ActivityRecognitionResult.hasResult(intent)) return;
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) return;


        // Unknown and tilting readings are ignored.
        if (result.getMostProbableActivity().getType() != DetectedActivity.UNKNOWN && result.getMostProbableActivity().getType() != DetectedActivity.TILTING) {

            // Repeating the stored type returns early, so the still-entering time survives a run
            // of consecutive STILL results.
            if (AppStateManager.getLastDetectedActivityType() == result.getMostProbableActivity().getType())
                return;
            AppStateManager.saveLastDetectedActivityType(result.getMostProbableActivity().getType());
            // The time is cleared first so that any non-STILL activity leaves it at 0. Only STILL
            // then sets it, to the result time in epoch seconds (milliseconds divided by 1000).
            AppStateManager.saveLastStillStateEnteringTime(0);
            if (result.getMostProbableActivity().getType() == DetectedActivity.STILL)
                AppStateManager.saveLastStillStateEnteringTime(result.getTime() / 1000);

            // The type is saved before broadcasting, so receivers that read AppStateManager
            // already see the new activity.
            broadcastNewActivity(result.getMostProbableActivity());
        }


    }

    private void broadcastNewActivity(DetectedActivity detectedActivity) {

        Intent intent = new Intent("com.lw.tracking.mobile.cloudgps.LAST_DETECTED_ACTIVITY");


        intent.putExtra("type", detectedActivity.getType());

        intent.putExtra("typeName", getActivityString(detectedActivity.getType()));

        sendBroadcast(intent);


    }

    /**
     * Maps a recognition type to the lowercase name sent as "typeName". Any type not listed,
     * including UNKNOWN, maps to "unknown".
     */
    private String getActivityString(int detectedActivityType) {

        switch (detectedActivityType) {

            case DetectedActivity.ON_BICYCLE:
                return "bicycle";
            case DetectedActivity.ON_FOOT:
                return "foot";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.IN_VEHICLE:
                return "vehicle";

            default:

                return "unknown";


        }

    }

}
