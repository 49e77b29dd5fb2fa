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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class marks an audio cache entry as downloaded and saves the audio cache to a file
 */

public class AudioCacheUpdater extends IntentService {
    /**
     * Same channel id and notification id as AudioCacheSaver, so the two services share one
     * notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    private CancelableTask currentTask;
    private boolean isForeground;

    //region UTILITY_METHODS

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sent when a load or save is cancelled through the token. The request's extras are echoed so
     * receivers can match it.
     */
    private void broadcastCancelled(Intent intent) {
        //-- Notify receivers --//
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            resultIntent.putExtras(bundle);
        }
        broadcastManager.sendBroadcast(resultIntent);
        //-- Notify receivers --//
    }

    /**
     * Sent for missing extras and for read or write failures, with the request's extras attached.
     */
    private void broadcastError(Intent intent) {
        //-- Notify receivers --//
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // A request without any extras is answered without any.
            if (bundle != null) {
                errorIntent.putExtras(bundle);
            }
        }
        broadcastManager.sendBroadcast(errorIntent);
        //-- Notify receivers --//
    }

    //endregion UTILITY_METHODS

    //region EVENTS

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create low importance foreground notification channel
            String name = this.getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Cancels a load or save still running on the worker thread.
     */
    @Override
    public void onDestroy() {
        // Cancel the current action
        if (currentTask != null) {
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
        final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev500880.app733542.AudioCacheUpdater.action.SET_DOWNLOADED";
        final String ACTION_CANCEL = "com.ixlerel.dev500880.app733542.AudioCacheUpdater.action.CANCEL";

        AudioCacheMap map;

        // Get the audio cache filename
        String fileName;

        // Get the key
        String key;

        // Get the path
        String path;

        if (intent != null) {
            // Get the requested action
            String action = intent.getAction();

            // Only SET_DOWNLOADED does work here. Any other action goes straight to removing the
            // notification.
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                //region SET_DOWNLOADED

                setDownloaded:
                {
                    // Each break leaves the block after exactly one broadcast. The file name, key
                    // and path must all be non-empty, or ERROR is sent and nothing is read or
                    // written.
                    fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.AUDIO_CACHE_FILENAME");
                    if ((fileName == null) || (fileName.length() == 0)) {
                        broadcastError(intent);
                        break setDownloaded;
                    }

                    // Get the key
                    key = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.KEY");
                    if ((key == null) || (key.length() == 0)) {
                        broadcastError(intent);
                        break setDownloaded;
                    }

                    // Get the path
                    path = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.PATH");
                    if ((path == null) || (path.length() == 0)) {
                        broadcastError(intent);
                        break setDownloaded;
                    }

                    // Create a new instance of the map
                    map = new AudioCacheMap();

                    // Read the audio cache from the specified file
                    currentTask = new CancellationToken();
                    try {
                        // FileNotFoundException is caught before IOException because it is a
                        // subclass. A missing cache file means starting from an empty map, which
                        // the save below then creates.
                        map.loadFromFile(this, fileName, currentTask);

                        // A cancelled load stops here, so a partly read map is never written back.
                        // onDestroy clears the token after cancelling it, so no token also means
                        // cancelled.
                        if (currentTask == null || currentTask.isCancelled()) {
                            broadcastCancelled(intent);
                            currentTask = null;
                            break setDownloaded;
                        }

                        currentTask = null;
                    } catch (FileNotFoundException eFNF) {
                        // The file did not exist, ignore the error
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        broadcastError(intent);
                        currentTask = null;
                        break setDownloaded;
                    }

                    // Map the key to the path
                    map.setPath(key, path);

                    // Mark it as downloaded
                    map.setFlag(key, true);

                    //-- Store the download state with the cache item --//
                    map.setState(key, CacheItem.DownloadState.DOWNLOADED);
                    //-- Store the download state with the cache item --//

                    if ((fileName != null) && (fileName.length() > 0)) {
                        // Save the file

                        // Create a new cancellation token and write the audio cache to the specified file
                        currentTask = new CancellationToken();
                        try {
                            // Read, update and write happen within one intent, and IntentService
                            // handles one intent at a time, so two updates in this service do not
                            // interleave.
                            map.saveToFile(this, fileName, currentTask);

                            // A cancelled save sends CANCELLED only and skips the ERROR broadcast
                            // at the end of the block. A token cleared by onDestroy was cancelled.
                            if (currentTask == null || currentTask.isCancelled()) {
                                // The save was cancelled
                                broadcastCancelled(intent);
                                break setDownloaded;
                            }
                            currentTask = null;

                            //-- Notify receivers --//
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.SAVED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null) {
                                Bundle bundle = intent.getExtras();
                                resultIntent.putExtras(bundle);
                            }
                            broadcastManager.sendBroadcast(resultIntent);
                            //-- Notify receivers --//

                            break setDownloaded;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Reached only when saveToFile threw; every other path leaves the block
                    // earlier by break.
                    broadcastError(intent);
                }

                //endregion SET_DOWNLOADED

            } else if (ACTION_CANCEL.equals(action)) {
                //region CANCEL

                // Cancelling is handled in onStartCommand

                //endregion CANCEL
            }
        }

        // Runs for every intent, including CANCEL and unknown actions, so the notification shown
        // in onStartCommand is always removed.
        if (isForeground) {
            this.stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // As in AudioCacheSaver, only API 26+ gets the foreground notification. This runs on
            // the main thread for every start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

            // Cancelling here, not in onHandleIntent, reaches a load or save already in progress
            // on the worker thread.
            if (action != null && action.equals("com.ixlerel.dev500880.app733542.AudioCacheUpdater.action.CANCEL")) {
                // Cancel the current action
                if (currentTask != null) {
                    currentTask.cancel();
                }

                this.stopForeground(true);
                isForeground = false;

                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion EVENTS
}
