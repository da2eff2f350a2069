/*
 * Polls the driving-section queue on the main looper every 500 ms and uploads the head payload
 * through QDrivingSection. The payload is only peeked, and it is removed after the server answers
 * with success true. Errors, empty queues and unsuccessful responses all reschedule, so the same
 * section is retried until accepted. Only one request is in flight at a time, because the next
 * poll is posted from the response or error path.
 */
package com.lw.tracking.mobile.cloudgps.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.DrivingSectionDataPayload;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.Log.LoggingSystemRepository;
import com.lw.tracking.mobile.cloudgps.persistence.DrivingSectionsQueue;
import com.lw.tracking.mobile.cloudgps.services.QDrivingSection;

public class DrivingSectionPublisher extends Service implements OnHttpErrorListener {

    private final String queueName;
    private Handler handler;
    private Runnable runnable;

    private Binder binder;

    public DrivingSectionPublisher() {
        queueName = "driving.section.queue";
        handler = null;
        runnable = null;
        binder = new DrivingSectionPublisherBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LoggingSystemRepository logger = new LoggingSystemRepository();
        logger.log("info" , "Driving Section publisher created");

        runnable = new Runnable() {
            @Override
            public void run() {
                processMessage();
            }
        };

        // The handler binds to the looper of the thread running onCreate, so polling and queue
        // access happen there.
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Starts the polling loop; a repeated start command posts another run, which
        // processMessage collapses by removing pending callbacks first.
        resumeConsumer();

        LoggingSystemRepository logger = new LoggingSystemRepository();
        logger.log("info", "Driving Section publisher Started");

        startForeground(ForegroundServicesNotification.getInstance().getNotificationId(), ForegroundServicesNotification.getInstance().getNotification(getApplicationContext()));

        return START_STICKY;
    }

    private void processMessage() {

            // Drops any other pending run of the same runnable before handling this one.
            handler.removeCallbacks(runnable);

            boolean isEmpty = DrivingSectionsQueue.getInstance().isEmpty();

            if(isEmpty)
            {
                resumeConsumer();
                return;
            }


        // Peek leaves the payload at the head, so a failed upload retries the same section next
        // poll.
        DrivingSectionDataPayload payload = DrivingSectionsQueue.getInstance().peek();

            if(payload == null)
            {
                resumeConsumer();
                return;
            }

            // Tokens are read fresh on every poll, so a refreshed token is picked up by the next
            // upload.
            QDrivingSection qservice = new QDrivingSection(AuthenticationManager.accessToken(getApplicationContext()),
                    AuthenticationManager.refreshToken(getApplicationContext()),
                    getApplicationContext(),
                    this);

            qservice.addDrivingSections(payload, new SimpleCallback<Response<JsonNode>>() {
                @Override
                public void done(Response<JsonNode> response) {
                    // On a transport or server error the head stays queued and the poll is retried
                    // after 500 ms.
                    if (response.error != null) {
                        resumeConsumer();
                        return;
                    }

                    // the section leaves the queue only once the server accepted it
                    if (response.value.get("success").asBoolean()) {
                          DrivingSectionsQueue.getInstance().receive();
                    }
                    resumeConsumer();
                }
            });
    }

    private void resumeConsumer() {
        handler.postDelayed(runnable, 500);
    }

    /**
     * Only logs; unlike the parsing service, this service keeps running after its task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        LoggingSystemRepository logger = new LoggingSystemRepository();
        logger.log("info", "Driving Section publisher Removed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LoggingSystemRepository logger = new LoggingSystemRepository();
        logger.log("info", "Driving Section publisher Destroyed");

        // Stops the polling loop by removing the scheduled runnable.
        handler.removeCallbacks(runnable);
    }


    /**
     * HTTP errors reported through the listener also reschedule the poll, so the loop keeps going.
     */
    @Override
    public void onHttpError(HttpError error) {
        resumeConsumer();
    }

    /**
     * Lets clients bound in the same process reach this service instance directly.
     */
    public class DrivingSectionPublisherBinder extends Binder
    {
        public DrivingSectionPublisher service;

        public DrivingSectionPublisherBinder()
        {
            service = DrivingSectionPublisher.this;
        }
    }

}
