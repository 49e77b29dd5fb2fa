/*
 * IntentService worker that handles one load request at a time. It reads the named cache file into
 * a fresh map and registers the map unless the load was cancelled. It then always answers with one
 * local broadcast whose action is the prefix plus the result word, carrying the request's extras
 * so receivers can match it. onDestroy cancels the load in progress through the currentTask field.
 */
package com.ixlerel.dev500880.app733542;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved audio cache and registers it with AudioCacheService under its file name, then
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.";

    /**
     * volatile because onHandleIntent runs on the worker thread while onDestroy reads this field
     * on the main thread.
     */
    private volatile CancelableTask currentTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CancelableTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");
        String result;
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            AudioCacheMap map = new AudioCacheMap();
            CancelableTask task = new CancellationToken();
            currentTask = task;
            try {
                map.loadFromFile(this, fileName, task);
                // A cancelled load may have filled only part of the map, so it is never
                // registered.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
            currentTask = null;
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
