/*
 * Lazily built singleton that supplies one ongoing notification and a fixed id. Both background
 * services pass them to startForeground. The notification is built on the first getNotification
 * call and cached, so later calls ignore their context. On Android O and later it first creates a
 * silent, low-importance channel without badges. On older versions the notification opens this
 * app's system details screen and carries a title and text from resources.
 */
package com.lw.tracking.mobile.cloudgps.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;

public class ForegroundServicesNotification {

    private static String CHANNEL_ID = "com.lw.tracking.mobile.cloudgps.RUNNING_NOTIFICATION";
    private static String CHANNEL_NAME = "Auto Start Notification Channel";
    /**
     * Both services use this one id, so they share a single notification instead of showing two.
     */
    private static int NOTIFICATION_ID = 1980;
    private static ForegroundServicesNotification instance;

    private Notification notification;

    private ForegroundServicesNotification() {

    }

    /**
     * Created on first use and kept for the life of the process.
     */
    public static ForegroundServicesNotification getInstance() {
        if (instance == null) {
            instance = new ForegroundServicesNotification();
        }

        return instance;
    }

    public Notification getNotification(Context applicationContext) {
        // Returns the cached notification, so the channel is created and the builder runs only
        // once.
        if (notification != null) {
            return notification;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = applicationContext.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setShowBadge(false);

            // On API 26 and later a channel must exist before its notifications can show. This one
            // has no title, text or tap action, only the app icon.
            manager.createNotificationChannel(channel);

            notification = new Notification.Builder(applicationContext, CHANNEL_ID)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.mipmap.app_icon)
                    .build();

        } else {
            Intent notificationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI points the settings screen at this app's own details page.
            notificationIntent.setData(Uri.parse(String.format("package:%s", applicationContext.getApplicationContext().getPackageName())));

            // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates a matching pending intent
            // rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // setPriority is called twice, and the later call takes effect, so this notification
            // is built with PRIORITY_MAX.
            notification = new Notification.Builder(applicationContext)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSound(null)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentTitle(Main.context.getResources().getString(R.string.app_running))
                    .setContentText(Main.context.getResources().getString(R.string.more_information))
                    .setSmallIcon(R.mipmap.app_icon)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();

        }

        return notification;
    }

    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public String getChannelId() {
        return CHANNEL_ID;
    }

    public String getChannelName() {
        return CHANNEL_NAME;
    }
}
