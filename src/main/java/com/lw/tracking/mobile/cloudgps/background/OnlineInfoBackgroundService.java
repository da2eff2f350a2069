/*
 * Polls the server on a fixed timer for the online state of the signed-in user's devices, and
 * broadcasts each non-empty result as a JSON string inside an Intent. onCreate makes the Handler
 * and onStartCommand builds the polling Runnable, schedules its first run and puts the service in
 * the foreground. Each run starts one asynchronous query, and its callback or the HTTP error
 * listener posts the Runnable again, so the loop keeps itself going. onDestroy cancels the pending
 * run, and refreshed tokens are saved so the next run reads them.
 */
package com.lw.tracking.mobile.cloudgps.background;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.devices.OnlineInfo;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;

import java.io.IOException;
import java.util.Map;

public class OnlineInfoBackgroundService extends Service implements OnHttpErrorListener, OnRefreshTokenListener {

    /**
     * Created in onCreate, so onStartCommand must not run before it; every poll and reschedule
     * goes through this Handler, so removeCallbacks can cancel the pending one.
     */
    private Handler handler;
    /**
     * Replaced on each start; the callbacks read this field, so they reschedule whichever Runnable
     * is current when they complete.
     */
    private Runnable future;

    /**
     * Used as the delay before the first poll and between polls.
     */
    private static int interval = (30 * 1000); // 30 seconds in milliseconds
    private static int queryWindowTimeInSeconds = 60; // Devuelve el estado online de aquellos equipos que hayan reportado en los últimos 60 segundos

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start while the service runs drops the earlier start's pending run, so one loop polls.
        handler.removeCallbacks(future);
        future = new Runnable() {

            @Override
            public void run() {

                // When the user is not signed in, the Runnable returns without posting itself, so
                // polling stops until the service is started again.
                if (AppStateManager.getUserState() != Main.UserStates.SignedIn) return;

                long userId = AppStateManager.getUserId();
                // Tokens are read on every run, so a token saved by onRefreshToken is used on the
                // next poll.
                String currentAuthToken = AuthenticationManager.accessToken(getApplicationContext());
                String currentRefreshToken = AuthenticationManager.refreshToken(getApplicationContext());
                String userSkin = AppStateManager.getUserSkin();

                // The service passes itself as both the HTTP error listener and the token refresh
                // listener.
                QUsers qUsers = new QUsers(currentAuthToken, currentRefreshToken, userSkin, getApplicationContext(), OnlineInfoBackgroundService.this, OnlineInfoBackgroundService.this);

                qUsers.getMyDevicesOnlineInfo(userId, true, queryWindowTimeInSeconds, new SimpleCallback<Response<Map<String, OnlineInfo>>>() {
                    @Override
                    public void done(Response<Map<String, OnlineInfo>> result) {

                        // Errors and empty maps skip the broadcast but still reschedule, so
                        // polling carries on.
                        if (result.error != null) {
                            handler.postDelayed(future, interval);
                            return;

                        }

                        if(result.value == null || result.value.size() == 0) {
                            handler.postDelayed(future, interval);
                            return;

                        }

                        // Broadcast current online info.
                        broadcastOnlineInfo(result.value);

                        // Rescheduling inside the callback makes the next poll start one interval
                        // after the response, not after the request.
                        handler.postDelayed(future, interval);
                    }
                });
            }
        };

        // Start executing.
        handler.postDelayed(future, interval);

        startForeground(ForegroundServicesNotification.getInstance().getNotificationId(), ForegroundServicesNotification.getInstance().getNotification(getApplicationContext()));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(future);
    }

    /**
     * On a Jackson error the exception is logged and the Intent is still sent, without the "data"
     * extra.
     */
    private void broadcastOnlineInfo(Map<String, OnlineInfo> onlineInfoData) {

        Intent intent = new Intent(Main.IntentFilters.NewOnlineInfo);

        try {
            intent.putExtra("data", new ObjectMapper().writeValueAsString(onlineInfoData));
        } catch (IOException e) {
            Log.e("Exception", e.toString());
        }

        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onHttpError(HttpError error) {

        // An HTTP error reschedules the poll, so a failed request does not end the loop.
        handler.postDelayed(future, interval);
    }

    @Override
    public void onRefreshToken(Authentication authentication) {

        // Stores the refreshed authentication so the next run picks up the new tokens.
        AuthenticationManager.upsertAuthInfo(authentication, getApplicationContext());
    }

}
