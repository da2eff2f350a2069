/*
 * Drains one of two in-memory queues on the main thread, every 500 ms, turning each entry into
 * broadcasts for the UI and then saving it to the current driving section in the background.
 * onStartCommand reads the isRobot extra to pick the source: ParsedMessagesQueue when true,
 * GpsDataPayloadsQueue otherwise. It then schedules the first poll. Each poll peeks the head,
 * broadcasts its location and any alert, removes the head, hands it to an AsyncTask for
 * persistence and reposts itself. onDestroy removes the pending poll, which ends the loop.
 */
package com.lw.tracking.mobile.cloudgps.background.spl;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.Log.LoggingSystemRepository;
import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.AlertType;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.results.GTHBMResult;
import com.lw.tracking.mobile.cloudgps.persistence.GpsDataPayloadsQueue;
import com.lw.tracking.mobile.cloudgps.persistence.ParsedMessagesQueue;
import com.lw.tracking.mobile.cloudgps.repositories.DrivingSectionRepository;

import java.util.Date;

public class MainPublisher extends Service {

    /**
     * Handed out by onBind so bound clients can reach this instance.
     */
    public class GpsLocationsPublisherBinder extends Binder{
        public MainPublisher service = MainPublisher.this;
    }

    private Handler handler = null;
    private Runnable runnable = null;
    /**
     * Chooses which queue the polling runnable drains; rewritten on every start command.
     */
    Boolean isRobot = false;

    private Binder binder = new GpsLocationsPublisherBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public MainPublisher() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new LoggingSystemRepository().log("info", "Queuing System Monitor Created");

        // One runnable is reused for every post, which lets removeCallbacks find and cancel
        // pending copies of it.
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (isRobot){
                    processRobotMessage();
                    return;
               }
               processSPLMessage();
            }
        };

        // Created without a looper argument on onCreate's thread, so polls run on the main thread.
        this.handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky restart can deliver a null intent, which falls back to the GpsDataPayloadsQueue
        // mode.
        this.isRobot = intent != null && intent.getBooleanExtra("isRobot", false);
        resumeConsumer();
        new LoggingSystemRepository().log("info", "Queuing System Monitor Started");
        return START_STICKY;
    }

    private void processRobotMessage() {
        // Cancels any other pending post first, so repeated onStartCommand calls do not leave
        // several polling chains running.
        this.handler.removeCallbacks(runnable);
        if (ParsedMessagesQueue.getInstance().isEmpty()) {
            // Empty queue: poll again in 500 ms.
            resumeConsumer();
            return;
        }
        ParsedMessage nextMessage = ParsedMessagesQueue.getInstance().peek();
        // A null head returns without reposting, so polling halts until the next start command.
        if (nextMessage == null) return;

        Log.i("publisher", "lat ** " + nextMessage.latitude + "long **" + nextMessage.longitude);

        // Alert broadcasts go out before the location broadcast for the same message; every other
        // message type gets only the location broadcast.
        if (nextMessage.messageType == MessageTypes.SPEEDING) sendBroadcast(speedingAlertIntent(nextMessage));
        if (nextMessage.messageType == MessageTypes.HarshBehavior) sendBroadcast(parsedMessageAlertIntent(nextMessage));
        if (nextMessage.messageType == MessageTypes.IGNITIONON || nextMessage.messageType == MessageTypes.IGNITIONOFF)
            sendBroadcast(ignitionStateIntent(nextMessage));

        sendBroadcast(parsedMessageLocationIntent(nextMessage));

        // The entry is removed only after its broadcasts and just before persistence is queued.
        ParsedMessagesQueue.getInstance().receive();

        PostParsedMessageRepository postMessageRepository = new PostParsedMessageRepository();
        // Saving runs off the main thread, so it may finish after later polls have already
        // broadcast newer entries.
        postMessageRepository.execute(nextMessage);
        resumeConsumer();
    }

    private Intent ignitionStateIntent(ParsedMessage nextMessage) {
        Intent intent = new Intent();
        intent.setAction("ccom.lw.tracking.mobile.cloudgps.background.parsingservice.IGNITIONSTATE");
        // Carries the message type itself, IGNITIONON or IGNITIONOFF, as the state value.
        intent.putExtra("ignitionState", nextMessage.messageType);
        return intent;
    }

    private Intent speedingAlertIntent(ParsedMessage nextMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lw.tracking.mobile.cloudgps.background.parsingservice.ALERT");
        intent.putExtra("alertId", AlertType.Speeding.getInt());
        intent.putExtra("lat", nextMessage.latitude);
        intent.putExtra("lng", nextMessage.longitude);
        intent.putExtra("bearing", nextMessage.heading);
        return intent;
    }

    private void processSPLMessage() {
        this.handler.removeCallbacks(runnable);
        if (GpsDataPayloadsQueue.getInstance().isEmpty()) {
            resumeConsumer();
            return;
        }
        GpsDataPayload nextLocation = GpsDataPayloadsQueue.getInstance().peek();
        // Same null handling as processRobotMessage: no repost.
        if (nextLocation == null) return;

        sendBroadcast(gpsDataPayloadLocationIntent(nextLocation));
        // Only payloads whose alertType differs from AlertType.None also get an ALERT broadcast,
        // sent after the location one.
        if (nextLocation.alertType != AlertType.None.getInt()) sendBroadcast(gpsDataPayloadAlertIntent(nextLocation));

        GpsDataPayloadsQueue.getInstance().receive();

        PostGPSDataPayloadRepository postMessageRepository = new PostGPSDataPayloadRepository();
        postMessageRepository.execute(nextLocation);
        resumeConsumer();
    }

    private Intent gpsDataPayloadLocationIntent(GpsDataPayload payload) {
        Intent intent = new Intent();

        intent.setAction("com.lw.tracking.mobile.cloudgps.background.parsingservice.CURRENT_LOCATION");
        // Fills the same keys as parsedMessageLocationIntent, so receivers read one layout; imei
        // and type are left blank here, and alertId is added as well.
        intent.putExtra("imei", "");
        intent.putExtra("lat", payload.lat);
        intent.putExtra("lng", payload.lng);
        intent.putExtra("speed", payload.speed);
        // Wrapping the epoch in a Date and calling getTime returns the same millisecond value.
        intent.putExtra("generatedMessageTime", new Date(payload.generatedTimeAsEpoch).getTime());
        intent.putExtra("accuracy", payload.accuracy);
        intent.putExtra("type", "");
        intent.putExtra("alertId", payload.alertType);
        intent.putExtra("bearing", payload.bearing);

        return intent;
    }

    private Intent parsedMessageLocationIntent(ParsedMessage nextMessage) {
        Intent intent = new Intent();

        intent.setAction("com.lw.tracking.mobile.cloudgps.background.parsingservice.CURRENT_LOCATION");
        intent.putExtra("imei", nextMessage.imei);
        intent.putExtra("lat", nextMessage.latitude);
        intent.putExtra("lng", nextMessage.longitude);
        // The screen reads the speed as a float, as the phone's payloads send it.
        intent.putExtra("speed", (float) nextMessage.speed);
        intent.putExtra("generatedMessageTime", nextMessage.generatedMessageTime.getTime());
        intent.putExtra("accuracy", nextMessage.gpsAccuracy);
        intent.putExtra("type", nextMessage.sentenceType);
        intent.putExtra("bearing", nextMessage.heading);

        return intent;
    }

    private Intent parsedMessageAlertIntent(ParsedMessage nextMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lw.tracking.mobile.cloudgps.background.parsingservice.ALERT");
        // Only valid for HarshBehavior messages, because rawAlertType casts to GTHBMResult.
        intent.putExtra("alertId", rawAlertType(nextMessage));
        intent.putExtra("lat", nextMessage.latitude);
        intent.putExtra("lng", nextMessage.longitude);
        intent.putExtra("bearing", nextMessage.heading);
        return intent;
    }

    private Intent gpsDataPayloadAlertIntent(GpsDataPayload nextMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lw.tracking.mobile.cloudgps.background.parsingservice.ALERT");
        intent.putExtra("alertId", nextMessage.alertType);
        intent.putExtra("lat", nextMessage.lat);
        intent.putExtra("lng", nextMessage.lng);
        intent.putExtra("bearing", nextMessage.bearing);
        return intent;
    }

    /**
     * Maps the harsh-behavior flags of a GTHBMResult to an AlertType id; the cast throws
     * ClassCastException for any other ParsedMessage, so both callers pass only HarshBehavior
     * messages.
     */
    private int rawAlertType(ParsedMessage nextMessage) {
       GTHBMResult result = (GTHBMResult) nextMessage;
       // Stays 0 when no flag is set.
       int rawAlertType = 0;

       // Later checks overwrite earlier ones: with both isHarshBraking and isHarshTurn set, the
       // result is HarshBehaviorTurn.
       if (result.isHarshAcceleration) rawAlertType = AlertType.HarshBehaviorAcceleration.getInt();
       if (result.isHarshAccelerationAndTurn) rawAlertType = AlertType.HarshBehaviorAccelerationAndTurn.getInt();
       if (result.isHarshBraking) rawAlertType = AlertType.HarshBehaviorBraking.getInt();
       if (result.isHarshBrakingAndTurn) rawAlertType = AlertType.HarshBehaviorBrakingAndTurn.getInt();
       if (result.isHarshTurn) rawAlertType = AlertType.HarshBehaviorTurn.getInt();

       // Checked last, so isHarshUnknown overrides every other flag with AlertType.None.
       if (result.isHarshUnknown) rawAlertType = AlertType.None.getInt();

       return rawAlertType;
    }

    private void resumeConsumer() {
        // Each path that leaves the queue usable reposts here, forming the 500 ms poll loop.
        this.handler.postDelayed(runnable, 500);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        new LoggingSystemRepository().log("info", "Queuing System Monitor Task Removed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new LoggingSystemRepository().log("info", "Queuing System Monitor Destroyed");
        // Without this, a pending post would still run the runnable after the service is
        // destroyed.
        this.handler.removeCallbacks(runnable);
    }

    /**
     * Persists one parsed message as a point of the current driving section: GPS as a plain point,
     * HarshBehavior with the id from rawAlertType, SPEEDING with AlertType.Speeding; ignition and
     * any other type are not saved.
     */
    class PostParsedMessageRepository extends AsyncTask<ParsedMessage, Void, Void> {
        @Override
        protected Void doInBackground(ParsedMessage... params) {
            ParsedMessage message = params[0];
            if (message.messageType == MessageTypes.GPS) {
                DrivingSectionRepository.save(AppStateManager.getCurrentDrivingSectionId(),
                        new LatLng(message.latitude, message.longitude));
            }

            if (message.messageType == MessageTypes.HarshBehavior) {
                DrivingSectionRepository.save(AppStateManager.getCurrentDrivingSectionId(),
                        new LatLng(message.latitude, message.longitude), rawAlertType(message));
            }

            if (message.messageType == MessageTypes.SPEEDING) {
                DrivingSectionRepository.save(AppStateManager.getCurrentDrivingSectionId(),
                        new LatLng(message.latitude, message.longitude), AlertType.Speeding.getInt());
            }
            return null;
        }
    }

    /**
     * Persists a GpsDataPayload: HarshBehavior payloads keep their alertType, and every other type
     * is saved as a plain point.
     */
    class PostGPSDataPayloadRepository extends AsyncTask<GpsDataPayload, Void, Void> {
        @Override
        protected Void doInBackground(GpsDataPayload... params) {
            GpsDataPayload message = params[0];
            if (message.messageType == MessageTypes.HarshBehavior) {
                DrivingSectionRepository.save(AppStateManager.getCurrentDrivingSectionId(),
                        new LatLng(message.lat, message.lng), message.alertType);
            } else {
                DrivingSectionRepository.save(AppStateManager.getCurrentDrivingSectionId(),
                        new LatLng(message.lat, message.lng));
            }
           return null;
        }
    }
}
