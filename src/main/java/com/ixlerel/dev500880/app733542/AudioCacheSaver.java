/*
 * Writes a registered audio cache map to a named file on a background worker and reports the
 * outcome through local broadcasts. onStartCommand runs for each start request: on Android O and
 * later it raises a foreground notification, and for the CANCEL action it cancels the token held
 * in currentTask. The request is then queued to onHandleIntent, which looks the map up with
 * AudioCacheService, saves it with that token, and broadcasts CANCELLED, SAVED or ERROR with the
 * request's extras. isForeground records whether the notification is up, so onHandleIntent and
 * onDestroy remove it only once.
 */
package com.ixlerel.dev500880.app733542;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * This class saves the current audio cache to a file
 */

public class AudioCacheSaver extends IntentService {
    /**
     * Same channel id and notification id as AudioCacheUpdater, so both services post into one
     * channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the worker thread in onHandleIntent and read by onStartCommand and onDestroy on the
     * main thread, which is how a cancel reaches a save that is running.
     */
    private CancelableTask currentTask;
    /**
     * True only between startForeground and the next stopForeground, so the notification is not
     * removed twice.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O, and onStartCommand posts the notification only there
        // too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create low importance foreground notification channel
            String name = this.getString(R.string.audio_manager_notification_channel);

            // Low importance, together with secret lockscreen visibility and no badge, lights or
            // vibration, keeps the saving notice quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // Called on every onCreate; repeating it with the same id does not create a second
            // channel.
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the current task if there is one
        if (currentTask != null) {
            // Stops a save that is still running on the worker when the service is torn down.
            currentTask.cancel();
            currentTask = null;
        }

        if (isForeground) {
            this.stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts true and is cleared only when saveToFile returns, so a missing map, an empty name
        // or an IOException all end in the ERROR broadcast. For example, FILENAME "" fails the
        // length check and ERROR is sent.
        boolean error = true;

        String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");

        // The map must already be registered under this file name; this service never loads one
        // from disk.
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        if (map != null) {
            // The audio cache map was found

            if (fileName != null && fileName.length() > 0) {
                // A fresh token for each request, kept in the field so onStartCommand can cancel
                // it during the save.
                currentTask = new CancellationToken();

                try {
                    // Call the method to write the cache to the specified file
                    map.saveToFile(this, fileName, currentTask);

                    // A cancelled save still returns normally, so it is not treated as an error
                    // and is reported as CANCELLED below.
                    error = false;

                    Intent resultIntent;

                    if (currentTask.isCancelled()) {
                        // The save was cancelled

                        //-- Notify receivers --//
                        resultIntent = new Intent();
                        resultIntent.setAction("com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.CANCELLED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            Bundle bundle = intent.getExtras();
                            // Copies all of the request's extras, so receivers can match the reply
                            // to its FILENAME.
                            resultIntent.putExtras(bundle);
                        }
                        broadcastManager.sendBroadcast(resultIntent);
                        //-- Notify receivers --//
                    } else {
                        // The save was successful

                        //-- Notify receivers --//
                        resultIntent = new Intent();
                        resultIntent.setAction("com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.SAVED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            Bundle bundle = intent.getExtras();
                            resultIntent.putExtras(bundle);
                        }
                        broadcastManager.sendBroadcast(resultIntent);
                        //-- Notify receivers --//
                    }
                } catch (IOException ex) {
                    // error stays true, so this failure is reported by the ERROR broadcast below.
                    ex.printStackTrace();
                }
            }
        }

        if (error) {
            // An unexpected error occurred

            //-- Notify receivers --//
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                // A request without extras, such as a CANCEL, is answered without any.
                if (bundle != null) {
                    errorIntent.putExtras(bundle);
                }
            }
            broadcastManager.sendBroadcast(errorIntent);
            //-- Notify receivers --//
        }

        // Each request lowers the notification when it finishes; the next start intent raises it
        // again.
        if (isForeground) {
            this.stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier save.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Posted for every start intent, a CANCEL included, under one notificationId, so
                // repeats replace a single notification.
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                // Display an ongoing notification
                isForeground = true;
                this.startForeground(notificationId, notification);
            }

            String action = intent.getAction();

            if (action != null && action.equals("com.ixlerel.dev500880.app733542.AudioCacheSaver.action.CANCEL")) {
                // Cancel the current action
                if (currentTask != null) {
                    currentTask.cancel();
                }

                this.stopForeground(true);
                isForeground = false;

                // stopSelf destroys the service, and onDestroy then cancels currentTask again and
                // clears it.
                this.stopSelf();
            }
        }

        // IntentService queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);

    }

}
