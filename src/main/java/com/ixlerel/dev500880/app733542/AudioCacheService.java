/*
 * Keeps one current AudioCacheMap of audio entries keyed by URI, tied to a named cache file.
 * Separate services save that file (AudioCacheSaver) and load it (AudioCacheLoader), while
 * downloads go to FileDownloader and, for caches that are no longer current, to AudioCacheUpdater.
 * Those services answer with local broadcasts that four inner receivers turn into map updates and
 * AudioCache.broadcast events; the receivers are registered in onCreate and unregistered in
 * onDestroy. Each URI added to pendingDownloads holds one activeDownloads count, and the last
 * count released saves changed data and drops the foreground notification. savingFileName and
 * loadingFileName block duplicate saver or loader starts and filter stale results, and a static
 * registry lets maps outlive a service instance and be found by file name.
 */
package com.ixlerel.dev500880.app733542;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev500880.app733542.CacheItem.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service
    implements AudioCacheManager {

    /**
     * Name of the cache file the current map belongs to, empty until setActiveCache names one.
     * Downloader broadcasts compare their AUDIO_CACHE_FILENAME extra with it to decide whether a
     * result is for the current map.
     */
    private String currentFileName = "";
    /**
     * Name a saver is running for. startSaver will not start a second saver for the same name, and
     * the saver receiver drops results for any other name. It is reset to empty when a result for
     * it arrives, when the receiver is registered, and when it is unregistered.
     */
    private String savingFileName;
    /**
     * Name a plain loader is running for. loadCache will not restart a loader for it, and the
     * loader receiver reports CANCELLED, FILE_NOT_FOUND and ERROR only for this name before
     * resetting it to empty.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver loads this name once the running save reports any result,
     * then resets it. loadCache also resets it when it starts a loader for the same name, so the
     * name is not loaded twice.
     */
    private String queuedFileName = "";
    /**
     * Number of startForeground calls, and of downloads seen starting elsewhere, not yet matched by
     * finishDownload.
     */
    private int activeDownloads;

    /**
     * Time of the last unsaved change: set by every status change and after each applied load or
     * merge. isSaveNeeded compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name in savingFileName; a cancelled or failed
     * save leaves it unchanged, so the data still counts as changed.
     */
    private long lastSaveTime;

    /**
     * Each receiver field is non-null exactly while it is registered: onCreate creates and
     * registers a receiver only when its field is null, and onDestroy unregisters it and sets the
     * field back to null.
     */
    @Nullable
    private FileDownloaderReceiver downloaderReceiver;
    @Nullable
    private AudioCacheSaverReceiver saverReceiver;
    @Nullable
    private AudioCacheLoaderReceiver loaderReceiver;
    @Nullable
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once by getNotificationBuilder and shared by startDownload and the progress handler,
     * so every update edits the same notification instead of building a new one.
     */
    @Nullable
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate; used there to create the channel and later to post progress under the
     * foreground notification id.
     */
    @Nullable
    private NotificationManager notificationManager;

    /**
     * URIs whose download was started here or seen starting. Each URI added holds one
     * activeDownloads count until a DOWNLOADED, CANCELLED or ERROR result removes it. The set is
     * created on first add and set back to null when it empties.
     */
    @Nullable
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate. Every broadcast this class sends and every receiver it registers goes
     * through it, including statusListener, so all of them rely on onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * First constructor argument for every AudioCacheMap this service creates, whether at field
     * setup, in onCreate or in switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns the text after the last separator, or the whole name when there is none; null gives
     * an empty string. Examples: "music/a/b.mp3" gives "b.mp3", "C:\x\y.ogg" gives "y.ogg", and
     * "dir/" gives "". The progress handler uses it for the notification text.
     */
    static String baseName(@Nullable String name) {
        if (name == null)
            return "";
        int pos = name.lastIndexOf('/');
        // Backslashes are looked at only when there is no forward slash, so "a\b/c" gives "c"
        // while "a/b\c" gives "b\c".
        if (pos < 0)
            pos = name.lastIndexOf('\\');
        if (pos >= 0)
            name = name.substring(pos + 1);
        return name;
    }

    /**
     * Reports the outcome of a map deleting a file: on success a DELETED broadcast with the name
     * and path, otherwise an ERROR broadcast whose message includes the path. It is passed to
     * every map built here, and mergeCache and switchCache attach it again to maps taken from the
     * registry.
     */
    private AudioCacheMap.DeleteCallback deleteListener = (fileName, filePath, succeeded) -> {
        if (succeeded)
            broadcastDeleted(fileName, filePath);
        else
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
    };

    /**
     * Starts as a fresh map before onCreate runs, which then keeps or replaces it. onDestroy sets
     * it to null, which is why the public accessors check for null and fall back to empty results.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
        getDefaultCacheSize(), deleteListener);
    /**
     * When set, receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    @Nullable
    private StatusListener externalStatusListener;

    /**
     * Attached to each map this service makes current. Each change marks the data as unsaved,
     * broadcasts STATUS_CHANGE with the state's enum name and the URI, and then forwards the
     * change to the external listener if one is set.
     */
    private StatusListener statusListener = (fileName, state) -> {
        lastChangeTime = System.currentTimeMillis();
        localBroadcastManager.sendBroadcast(new Intent().setAction(
            "com.ixlerel.dev500880.app733542.AudioCache.broadcast.STATUS_CHANGE")
            .addCategory("android.intent.category.DEFAULT")
            .putExtra("com.ixlerel.dev500880.app733542.extra.STATUS", state.name())
            .putExtra("com.ixlerel.dev500880.app733542.extra.FILE", fileName));

        // A local copy makes the null check and the call use the same reference, even if the field
        // changes between them.
        final StatusListener listener =
            externalStatusListener;

        if (listener != null)
            listener.onStatusChanged(fileName, state);
    };

    /**
     * The channel id "audio_cache" matches the channel that onCreate registers on Android O and
     * later. Callers set the content text and progress on the shared builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                .Builder(
                    getApplicationContext(),
                    "audio_cache")
                .setContentTitle(
                    getString(
                        R.string.status_downloading))
                .setCategory(
                    NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(
                    android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Counts one more active download. startForeground is given the same notification id each
     * time, so repeated calls replace the one notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(
            R.id.audio_download_notification,
            notification);
    }

    /**
     * Releases one count. Once nothing is active, the count is clamped to zero so extra calls
     * cannot push it negative, changed data is saved, and the foreground notification is removed.
     * Example: with two downloads running the count is 2; the first result leaves 1 and the
     * service stays in the foreground; the second result reaches 0, starts a save if needed and
     * stops the foreground.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();

            //noinspection deprecation
            stopForeground(true);
        }
    }

    //@formatter:off
    private boolean mergeCache(@Nullable final String fileName) {
        // Adopts the map that a merge-and-delete load registered under fileName. It returns false
        // for an empty name, for the current name, or when nothing is registered under fileName.
        // Otherwise the loaded map gets this service's listeners and the current entries, becomes
        // current, and is registered under currentFileName. The merged file is then deleted,
        // marked not found and dropped from the registry. A true result makes the loader receiver
        // mark a change and broadcast LOADED.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
            return false;

        final AudioCacheMap cache =
            getRegisteredCache(fileName);

        if (cache != null) {
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = statusListener;

                // The current entries are merged only when the loaded map is a different object,
                // so a map is never merged into itself.
                if (cache != currentCache && currentCache != null) {
                    // merge to new cache
                    cache.mergeFrom(
                        currentCache);
                }

                // set new cache as current one
                currentCache = cache;

                // update registered cache
                registerCache(
                    currentFileName,
                    currentCache);
            }

            // delete merged file
            final File cacheFile =
                getFileStreamPath(fileName);

            // getFileStreamPath resolves the name inside the app's private files directory. The
            // file is deleted in the background and the result of the deletion is ignored.
            final String cacheFilePath =
                cacheFile.getAbsolutePath();

            if (cacheFile.exists()) {
                new FileDeleteTask((succeeded) -> {

                    // do nothing

                }).execute(
                    cacheFilePath
                );
            }

            // Setting the not-found flag makes later mergeAndDeleteCache calls for this name skip
            // the loader, even if the background deletion fails.
            markNotFound(
                this,
                fileName);

            // remove old cache from registry
            if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                cacheRegistry.remove(
                    fileName);

            return true;
        }

        return false;
    }
    //@formatter:on

    private void startUpdater(
        @Nullable String fileName,
        @Nullable String key,
        @Nullable String path,
        @Nullable Intent appIntent) {

        // Runs only when the cache file name, the URI key and the downloaded path are all
        // non-empty; otherwise nothing happens. It asks AudioCacheUpdater, as a foreground
        // service, to record the download in that named cache file. The updater's SAVED, CANCELLED
        // or ERROR answer reaches AudioCacheUpdaterReceiver with the same KEY.
        if (fileName != null && !fileName.isEmpty() &&
            key != null && !key.isEmpty() &&
            path != null && !path.isEmpty()) {

            final Intent i = new Intent(
                "com.ixlerel.dev500880.app733542.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                this.getApplicationContext(),
                AudioCacheUpdater.class);

            // The extras of the downloader's broadcast are copied first and the three explicit
            // values are put after them, so the explicit values win over same-named keys. Extras
            // such as AUTOPLAY and AUTOPLAY_INTENT are kept for the updater.
            if (appIntent != null)
                i.putExtras(
                    appIntent.getExtras());

            i.putExtra(
                "com.ixlerel.dev500880.app733542.extra.AUDIO_CACHE_FILENAME",
                fileName);

            i.putExtra(
                "com.ixlerel.dev500880.app733542.extra.KEY",
                key);

            i.putExtra(
                "com.ixlerel.dev500880.app733542.extra.PATH",
                path);

            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before that.
            ContextCompat
                .startForegroundService(
                    this,
                    i
                );
        }
    }

    /**
     * Static, so it is shared by every instance in the process and survives onDestroy. A later
     * service instance can find maps registered by an earlier one by file name. It is created on
     * the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the entry for the name, and an empty name is ignored. The null checks
     * matter because ConcurrentHashMap rejects null keys and values with a NullPointerException.
     */
    public static void registerCache(
        @Nullable String fileName,
        @Nullable AudioCacheMap cache) {

        if (fileName == null || fileName.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry =
                new ConcurrentHashMap<>();

        if (cacheRegistry != null) {
            if (cache != null)
                cacheRegistry.put(
                    fileName,
                    cache);
            else
                cacheRegistry.remove(
                    fileName);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    @Nullable
    public static AudioCacheMap getRegisteredCache(
        @Nullable String fileName) {

        if (fileName == null || fileName.length() <= 0)
            return null;

        if (cacheRegistry != null)
            return cacheRegistry.get(
                fileName);

        return null;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences, the
     * same key mergeAndDeleteCache reads. apply() writes in the background, but a read through the
     * same preferences object already sees the new value.
     */
    private static void markNotFound(
        Context context,
        @Nullable String fileName) {

        if (fileName == null || fileName.length() <= 0)
            return;

        final SharedPreferences pref = context
            .getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);

        if (pref == null)
            return;

        final SharedPreferences.Editor editor =
            pref.edit();

        if (editor == null)
            return;

        editor
            .putBoolean(
                "notfound_" + fileName,
                true
            ).apply();
    }

    /**
     * Ignores an empty name, a null map, or a name whose save is already running, so a second save
     * of the same name is dropped rather than queued. The map is registered under the name before
     * the saver starts, so getRegisteredCache finds it while saving. savingFileName is set before
     * the start so the saver receiver can match the result.
     */
    private void startSaver(
        @Nullable final String fileName,
        @Nullable final AudioCacheMap cache) {

        if (fileName == null || fileName.length() <= 0)
            return;

        if (cache == null)
            return;

        if (fileName.equals(
            savingFileName))
            return;

        final Intent i = new Intent(
            this,
            AudioCacheSaver.class);

        registerCache(
            fileName,
            cache);

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.FILENAME",
            fileName);

        this.savingFileName = fileName;

        ContextCompat
            .startForegroundService(
                this,
                i
            );
    }

    /**
     * When no map is registered for the name, a new one is created (holding the current entries
     * when merging), registered and filled asynchronously by a loader. currentFileName is set in
     * both branches. The loader's LOADED result is applied only while the name is still current.
     */
    private void switchCache(
        @Nullable final String fileName,
        final boolean merge) {

        // With a null or empty name the registry lookup returns null, so a new map is made;
        // registerCache and loadCache then ignore the name, while currentFileName is still set to
        // it.
        final AudioCacheMap cache =
            getRegisteredCache(fileName);

        if (cache == null) {
            // The previous map is kept here because currentCache is replaced on the next line, and
            // merging needs the old entries.
            final AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(
                getDefaultCacheSize(), deleteListener);

            if (merge && previousCache != null) {
                // take the current entries over
                currentCache.mergeFrom(
                    previousCache);
            }

            // The delete listener comes in through the constructor, so only the status listener
            // has to be attached here.
            currentCache.statusListener =
                statusListener;

            registerCache(
                fileName,
                currentCache);

            // loadCache does nothing when a loader for this name is already running, so repeated
            // switches do not start more loaders.
            loadCache(fileName);
        } else {
            // A registered map may have been detached by an earlier instance's onDestroy, so this
            // instance's listeners are attached again before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            if (merge && currentCache != null && cache != currentCache) {
                // merge to new cache
                cache.mergeFrom(
                    currentCache);
            }

            // set new cache as current one
            currentCache = cache;
        }

        // Set in both branches. The loader receiver compares LOADED results with it, so a load for
        // a name that is no longer current is ignored.
        currentFileName = fileName;
    }

    /**
     * fileName must not be null because its length is read first. An empty name, or the name
     * already current, changes nothing. The first name given turns the unnamed entries into that
     * named cache by switching with merge. Otherwise the old map is registered and saved under its
     * old name before switching without merge, and the save has to start first because saveCache
     * reads currentCache. Example: from "a", setActiveCache("b") saves the map as "a", then reuses
     * the map registered as "b" or makes an empty one and loads "b". After onDestroy, with no map,
     * it only switches.
     */
    public final void setActiveCache(
        String fileName) {

        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(
                    currentFileName)
                ) return;

                if (currentFileName == null ||
                    currentFileName.length() <= 0
                ) {
                    // no named cache yet: take the current entries over
                    switchCache(
                        fileName,
                        true);
                    return;
                }

                // save current cache
                final String targetFileName =
                    currentFileName;

                // register current cache
                registerCache(
                    targetFileName,
                    currentCache);

                // save current cache
                saveCache(
                    targetFileName
                );
            }

            // switch to or create new cache
            switchCache(
                fileName,
                false);
        }
    }

    /**
     * Saves the current map under the given name, which in SAVE_CACHE may differ from
     * currentFileName. It has to be called before currentCache changes.
     */
    private void saveCache(
        String fileName
    ) {
        startSaver(
            fileName,
            currentCache);
    }

    /**
     * Starts a save of the current map only when a change is newer than the last reported save. It
     * runs when the last download is released and in onDestroy.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            System.currentTimeMillis();

            startSaver(
                currentFileName,
                currentCache);
        }
    }

    /**
     * Starts AudioCacheLoader with startService, not as a foreground service, unless a loader for
     * the same name is still running. loadingFileName is recorded so the loader receiver can match
     * the result. A matching queued name is cleared so the saver receiver will not load it again.
     */
    final void loadCache(
        @Nullable final String fileName) {

        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(
                loadingFileName))
                return;

            final Intent i = new Intent(
                this,
                AudioCacheLoader.class);

            i.putExtra(
                "com.ixlerel.dev500880.app733542.extra.FILENAME",
                fileName);

            loadingFileName = fileName;
            startService(i);

            if (fileName.equals(
                queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * These item setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemValue(
        @Nullable String fromUri, final int flags) {

        if (currentCache != null)
            currentCache.setValue(
                fromUri,
                flags);
    }

    public final void setItemValueWithState(
        @Nullable String fromUri,
        final int flags,
        @Nullable final DownloadState state) {

        if (currentCache != null)
            currentCache.setValueWithState(
                fromUri,
                flags,
                state);
    }

    public final void setItemState(
        @Nullable String fromUri,
        @Nullable final DownloadState state) {

        if (currentCache != null)
            currentCache.setState(
                fromUri,
                state);
    }

    public final void setItemFlag(
        @Nullable String fromUri,
        final boolean cached
    ) {
        if (currentCache != null)
            currentCache.setFlag(
                fromUri,
                cached);
    }

    /**
     * A strict comparison. Example: a change at time 1000 and a SAVED at 1200 give false, and a
     * later change at 1300 gives true. Both fields start at 0, so a new instance needs no save
     * until its first change.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns true if the URI is already pending, if a cached copy exists on disk, or once the
     * downloader is started. Returns false with no current map, an empty URI or no network. The
     * foreground notification is shown before these checks, and released where no download starts.
     */
    public final boolean startDownload(
        @Nullable String fromUri,
        boolean overwrite,
        boolean autoplay,
        @Nullable final PendingIntent pi
    ) {
        // An already pending URI returns before a count is taken, so each URI holds at most one
        // count.
        if (isPendingDownload(
            fromUri))
            return true;

        final NotificationCompat.Builder builder =
            getNotificationBuilder();

        // Clears the file name that an earlier progress update left on the shared builder.
        builder.setContentText("");

        final Notification notification =
            builder.build();

        showForegroundNotification(
            notification);

        if (currentCache != null && fromUri != null &&
            fromUri.length() > 0) {
            // With overwrite set, the cached-copy check is skipped and the file is downloaded
            // again.
            if (!overwrite) {
                if (currentCache.isCached(
                    fromUri)) {
                    final String filePath =
                        currentCache.getFilePath(
                            fromUri);

                    final File f =
                        new File(
                            filePath);

                    // A cached flag alone is not enough: when the file is missing from disk, the
                    // code goes on to a fresh download.
                    if (f.exists()) {
                        currentCache.setState(
                            fromUri,
                            DownloadState.READY);

                        broadcastAlreadyInCache(
                            fromUri, filePath);

                        // No download starts here, so the count taken above is released at once.
                        finishDownload();
                        return true;
                    }
                }
            }

            if (NetworkUtils.isAvailable()) {
                // The state is QUEUED before the downloader starts; cancelDownload acts only on
                // QUEUED or DOWNLOADING entries.
                currentCache.setState(
                    fromUri,
                    DownloadState.QUEUED);

                final String cacheDir =
                    currentCache.getDirectory();

                // The result of mkdirs is ignored; an existing directory is fine.
                new File(
                    cacheDir)
                    .mkdirs();

                // The temp path is stored in the map before the downloader is started.
                final String tempFilePath =
                    currentCache.getTempPath(
                        fromUri);

                currentCache.setTempPath(
                    fromUri, tempFilePath);

                final Intent i = new Intent(
                    this,
                    FileDownloader.class);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.FROM_URI",
                    fromUri);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.TO_PATH",
                    currentCache.getFilePath(
                        fromUri));

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.ACCEPT_HEADER",
                    "audio/*");

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.AUTOPLAY",
                    autoplay);

                // The downloader sends this name back, so the receiver can tell whether a result
                // still belongs to the current map. If the current cache changed meanwhile, the
                // result also goes to the updater.
                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.TIMESTAMP",
                    System.currentTimeMillis());

                if (pi != null)
                    i.putExtra(
                        "com.ixlerel.dev500880.app733542.extra.AUTOPLAY_INTENT",
                        pi);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.OVERWRITE",
                    overwrite);

                ArrayList<String> list =
                    new ArrayList<>();
                list.add(
                    "text/html");
                i.putStringArrayListExtra(
                    "com.ixlerel.dev500880.app733542.extra.UNACCEPTABLE_MIME_TYPES",
                    list);

                startService(i);

                // The count taken above stays held by this URI until its DOWNLOADED, CANCELLED or
                // ERROR result releases it.
                addPendingDownload(fromUri);
                return true;
            }
        }

        finishDownload();
        return false;
    }

    /**
     * Downloads without overwrite, without autoplay and without a pending intent, and returns
     * startDownload's result.
     */
    public final boolean downloadFile(
        @Nullable String fromUri
    ) {
        return startDownload(
            fromUri,
            false,
            false,
            null
        );
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled, through a CANCEL request to
     * FileDownloader. The state, the pending entry and the count change when the CANCELLED
     * broadcast arrives, not here.
     */
    public final void cancelDownload(
        @Nullable String fromUri
    ) {
        if (currentCache != null && fromUri != null &&
            fromUri.length() > 0) {
            final DownloadState state =
                currentCache.getState(
                    fromUri);

            if (state == DownloadState.QUEUED ||
                state == DownloadState.DOWNLOADING) {

                final Intent i = new Intent(
                    "com.ixlerel.dev500880.app733542.FileDownloader.action.CANCEL",
                    null,
                    this.getApplicationContext(),
                    FileDownloader.class);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.FROM_URI",
                    fromUri);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.TIMESTAMP",
                    System.currentTimeMillis());

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);

                startService(i);
            }
        }
    }

    /**
     * Returns true once there is a current map, a non-empty name, an available network and a
     * cached entry; the deletion itself may still be running. When the file exists, it is deleted
     * in the background and the callback clears the flag, resets the state to READY and broadcasts
     * DELETED, or broadcasts an error. A missing file only has its flag cleared and its state
     * reset, with no broadcast. An empty path returns true with nothing changed.
     */
    public final boolean deleteCacheFile(
        @Nullable final String fileName) {

        if (currentCache != null && fileName != null &&
            fileName.length() > 0 && NetworkUtils.isAvailable() &&
            currentCache.isCached(fileName)) {
            final String filePath =
                currentCache.getFilePath(
                    fileName);

            if (filePath != null && filePath.length() > 0) {
                final File file =
                    new File(filePath);

                if (file.exists()) {
                    // The callback reads currentCache when it runs, not when the deletion was
                    // started.
                    new FileDeleteTask((succeeded) -> {
                        if (succeeded) {
                            currentCache.setFlag(
                                fileName, false);

                            currentCache.setState(
                                fileName,
                                DownloadState.READY);

                            broadcastDeleted(
                                fileName, filePath);
                        } else {
                            broadcastErrorMessage(
                                fileName,
                                getString(
                                    R.string.unable_to_delete_file,
                                    filePath)
                            );
                        }
                    }).execute(
                        filePath
                    );
                } else {
                    currentCache.setFlag(
                        fileName, false);

                    currentCache.setState(
                        fileName,
                        DownloadState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getCacheItem(
        @Nullable String fromUri
    ) {
        if (currentCache != null)
            return currentCache.getItem(
                fromUri);

        return CacheItem.empty();
    }

    /**
     * Like the lookups below, this answers false or an empty string when onDestroy has cleared the
     * map.
     */
    public final boolean containsItem(
        @Nullable String fileName
    ) {
        if (currentCache != null)
            return currentCache.contains(
                fileName);

        return false;
    }

    public final boolean isItemCached(
        @Nullable String fileName
    ) {
        if (currentCache != null)
            return currentCache.isCached(
                fileName);

        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();

        return "";
    }

    public final String getItemPath(
        @Nullable String fileName
    ) {
        if (currentCache != null)
            return currentCache.getFilePath(
                fileName);

        return "";
    }

    public final String getItemName(
        @Nullable String fileName
    ) {
        if (currentCache != null)
            return currentCache.getName(
                fileName);

        return "";
    }

    /**
     * notFoundFileName must not be null. A name flagged not found, or the current name, starts
     * nothing. Otherwise a loader runs in merge-and-delete mode: LOADED leads to mergeCache, and
     * FILE_NOT_FOUND sets the flag. loadingFileName is left alone, so this load neither blocks
     * loadCache nor is blocked by it.
     */
    public final void mergeAndDeleteCache(
        String notFoundFileName
    ) {
        if (notFoundFileName.length() > 0) {
            boolean skip = false;
            // Repeats the outer check, so it is always true at this point.
            if (notFoundFileName.length() > 0) {
                final SharedPreferences pref = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null)
                    skip = pref.getBoolean(
                        "notfound_" +
                            notFoundFileName,
                        false);
            }

            if (!skip && !notFoundFileName.equals(currentFileName)) {
                final Intent i = new Intent(
                    this,
                    AudioCacheLoader.class);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.FILENAME",
                    notFoundFileName);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.MERGE_AND_DELETE",
                    true);

                startService(i);
            }
        }
    }

    /**
     * Announces that a cache file's entries are now in the current map; sent after a plain load of
     * the current name or after a successful merge.
     */
    final void broadcastLoaded(
        @Nullable String fileName
    ) {
        Intent i = new Intent();
        i.setAction(
            "com.ixlerel.dev500880.app733542.AudioCache.broadcast.LOADED");

        i.addCategory(
            "android.intent.category.DEFAULT");

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.FILENAME",
            fileName);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(
        @Nullable String fileName
    ) {
        Intent i = new Intent();
        i.setAction(
            "com.ixlerel.dev500880.app733542.AudioCache.broadcast.CANCELLED");

        i.addCategory(
            "android.intent.category.DEFAULT");

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.FILENAME",
            fileName);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * An ERROR with an empty FILE extra and no ERROR_MESSAGE extra, used when there is no message
     * to pass on.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(
            "com.ixlerel.dev500880.app733542.AudioCache.broadcast.ERROR");

        i.addCategory(
            "android.intent.category.DEFAULT");

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.FILE",
            "");

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Same ERROR action as broadcastError, but carries the message and the file name, so receivers
     * can tell the two apart by the ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(
        @Nullable String fileName,
        @Nullable String errorMessage
    ) {
        Intent i = new Intent();
        i.setAction(
            "com.ixlerel.dev500880.app733542.AudioCache.broadcast.ERROR");

        i.addCategory(
            "android.intent.category.DEFAULT");

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.ERROR_MESSAGE",
            errorMessage);

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.FILE",
            fileName);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent instead of starting a download when the entry is flagged cached and its file exists.
     */
    private void broadcastAlreadyInCache(
        @Nullable String fromUri,
        @Nullable String toPath
    ) {
        Intent i = new Intent();
        i.setAction(
            "com.ixlerel.dev500880.app733542.AudioCache.broadcast.ALREADY_IN_CACHE");

        i.addCategory(
            "android.intent.category.DEFAULT");

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.FROM_URI",
            fromUri);

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.TO_PATH",
            toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a map's delete callback succeeds, or after deleteCacheFile removes a file, with
     * the URI and the deleted path.
     */
    final void broadcastDeleted(
        @Nullable String fromUri,
        @Nullable String toPath
    ) {
        Intent i = new Intent();
        i.setAction(
            "com.ixlerel.dev500880.app733542.AudioCache.broadcast.DELETED");

        i.addCategory(
            "android.intent.category.DEFAULT");

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.FROM_URI",
            fromUri);

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.TO_PATH",
            toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent for a finished download: by the downloader receiver for results that touch the current
     * map, and by the updater receiver after a named cache was updated.
     */
    final void broadcastDownloaded(
        @Nullable String fromUri,
        @Nullable String toPath
    ) {
        Intent i = new Intent();
        i.setAction(
            "com.ixlerel.dev500880.app733542.AudioCache.broadcast.DOWNLOADED");

        i.addCategory(
            "android.intent.category.DEFAULT");

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.FROM_URI",
            fromUri);

        i.putExtra(
            "com.ixlerel.dev500880.app733542.extra.TO_PATH",
            toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * ArraySet ignores duplicates, so a URI appears in the set at most once.
     */
    private void addPendingDownload(
        @Nullable String fromUri) {
        // we lazily initialize the set
        if (pendingDownloads == null)
            pendingDownloads =
                new ArraySet<>();

        pendingDownloads.add(
            fromUri);
    }

    /**
     * An emptied set becomes null, so isPendingDownload's null check covers both cases and the
     * next add creates a fresh set.
     */
    private void removePending(
        @Nullable String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads
                .remove(
                    fromUri);

            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPendingDownload(@Nullable String fromUri) {
        return pendingDownloads != null && fromUri != null &&
            pendingDownloads.contains(fromUri);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is set first because every registration below uses it. On Android O
     * and later the "audio_cache" channel is created before any notification is built: low
     * importance, hidden on the lock screen, and without badge, lights or vibration.
     */
    @SuppressWarnings("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager =
            LocalBroadcastManager.getInstance(
                this);

        notificationManager =
            (NotificationManager)
                getSystemService(
                    NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel;

            notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(
                notificationChannel
            );
        }

        // A null map or the shared AudioCacheMap.DEFAULT_CACHE is replaced by a new one, so the
        // listener assignment below never lands on that shared default.
        if (currentCache == null ||
            currentCache == AudioCacheMap.DEFAULT_CACHE) {
            currentCache = new AudioCacheMap(
                getDefaultCacheSize(), deleteListener);
        }

        currentCache.statusListener = statusListener;

        // Registers for the five FileDownloader results: DOWNLOADED, DOWNLOADING, PROGRESS,
        // CANCELLED and ERROR.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev500880.app733542.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                "com.ixlerel.dev500880.app733542.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                "com.ixlerel.dev500880.app733542.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                "com.ixlerel.dev500880.app733542.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                "com.ixlerel.dev500880.app733542.FileDownloader.broadcast.ERROR");
            filter.addCategory(
                "android.intent.category.DEFAULT");

            downloaderReceiver =
                new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    filter
                );
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.SAVED");

            filter.addAction(
                "com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.CANCELLED");

            filter.addAction(
                "com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(
                "android.intent.category.DEFAULT");

            saverReceiver =
                new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver,
                    filter
                );

                // Resets the save guard when the receiver is registered, so a stale name cannot
                // block startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.LOADED");

            filter.addAction(
                "com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            filter.addAction(
                "com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction(
                "com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(
                "android.intent.category.DEFAULT");

            loaderReceiver =
                new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    filter
                );

                // Same reset for the load guard, so a stale name cannot block loadCache.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction(
                "com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.CANCELLED");

            filter.addAction(
                "com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(
                "android.intent.category.DEFAULT");

            updaterReceiver =
                new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    filter
                );
            }
        }
    }

    /**
     * Receivers are unregistered first so no result touches the map while it is taken down.
     * savingFileName is reset before saveIfChanged, so a save for the current name is not blocked.
     * The save then has to start before currentCache is set to null, because startSaver reads it.
     * The listeners are detached because the map may stay in the static registry after this
     * instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(
            rootIntent);
    }

    /**
     * Dispatches on the action. START and SET_ITEM only start the service. For SAVE_CACHE and
     * LOAD_CACHE a missing or empty FILENAME falls back to the current name. START_NOT_STICKY
     * means a killed service is not restarted until a new start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action =
            intent.getAction();

        if (action.equals(
            "com.ixlerel.dev500880.app733542.AudioCache.action.START")) {
        } else if (action.equals(
            "com.ixlerel.dev500880.app733542.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                "com.ixlerel.dev500880.app733542.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always starts. Example with the flag: a last change
            // at 500 and a last save at 800 skip the save, and a change at 900 lets it start.
            if (!intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.ONLY_IF_CHANGED", false) || isSaveNeeded())
                saveCache(fileName);
        } else if (action.equals(
            "com.ixlerel.dev500880.app733542.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                "com.ixlerel.dev500880.app733542.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals(
            "com.ixlerel.dev500880.app733542.AudioCache.action.SET_ITEM")) {
        } else if (action.equals(
            "com.ixlerel.dev500880.app733542.AudioCache.action.DOWNLOAD")) {
            startDownload(
                intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI"),
                intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(
            "com.ixlerel.dev500880.app733542.AudioCache.action.DELETE")) {
            deleteCacheFile(
                intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }


    /**
     * Handles answers to startUpdater, keyed by the URI in KEY. On SAVED it fires the autoplay
     * intent if asked and broadcasts DOWNLOADED. A pending URI is removed and its count released
     * on any of the three results.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                final String path = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.PATH");
                final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY", false);
                if (autoplay) {
                    final PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            // A cancelled PendingIntent is ignored; the result is still reported.
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (isPendingDownload(key)) {
                    removePending(key);

                    broadcastDownloaded(
                        key, path);

                    finishDownload();
                } else {
                    broadcastDownloaded(
                        key, path);
                }

            } else if ("com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPendingDownload(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else if ("com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPendingDownload(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. An event counts for the current map when its source name is
     * the current one, or when the current map already holds the URI. Other events are dropped,
     * except DOWNLOADED, which still goes to the updater.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String sourceFileName =
                intent.getStringExtra(
                    "com.ixlerel.dev500880.app733542.extra.AUDIO_CACHE_FILENAME");

            final boolean isCurrentCache = sourceFileName != null
                && sourceFileName.equals(
                currentFileName);

            if ("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 ||
                    (!isCurrentCache && !currentCache.contains(
                        fromUri
                    ))) return;

                final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH");

                currentCache.setState(
                    fromUri,
                    DownloadState.DOWNLOADING);

                // A download seen starting counts as pending even if it was started elsewhere, and
                // then also as active, so its result releases only its own count.
                if (!isPendingDownload(fromUri))
                    ++activeDownloads;

                addPendingDownload(
                    fromUri);

                // Repeats the event under the AudioCache action, with the URI and target path.
                Intent i = new Intent();
                i.setAction(
                    "com.ixlerel.dev500880.app733542.AudioCache.broadcast.DOWNLOADING");

                i.addCategory(
                    "android.intent.category.DEFAULT");

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.FROM_URI",
                    fromUri);

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.TO_PATH",
                    toPath);

                localBroadcastManager.sendBroadcast(i);
            }

            // Stores the downloaded path, sets the cached flag and sets the state to DOWNLOADED on
            // the current map, fires autoplay if requested, and broadcasts DOWNLOADED.
            if ("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isCurrentCache || currentCache.contains(
                    fromUri)) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH");

                    currentCache.setPath(
                        fromUri,
                        toPath);

                    currentCache.setFlag(
                        fromUri,
                        true);

                    currentCache.setState(
                        fromUri,
                        DownloadState.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before removePending, which would clear the entry and make
                    // isPendingDownload false. The count is released only for downloads started or
                    // seen here.
                    final boolean pending = isPendingDownload(
                        fromUri
                    );

                    removePending(fromUri);

                    broadcastDownloaded(
                        fromUri, toPath);

                    if (pending) {
                        finishDownload();
                    }
                }

                // A result for another named cache also goes to the updater. Example: a download
                // started while "a" was current, with "b" current now and holding the same URI,
                // updates both. A null or empty source name makes startUpdater do nothing.
                if (!isCurrentCache) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH");

                    startUpdater(
                        sourceFileName, fromUri, toPath, intent);
                }
                return;
            }

            // Updates the foreground notification in place, because it is posted under the same id
            // startForeground used. The text is the target path's base name, or empty without a
            // path.
            if ("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 ||
                    (!isCurrentCache && !currentCache.contains(
                        fromUri)))
                    return;

                long progressBytes = intent.getLongExtra("com.ixlerel.dev500880.app733542.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.ixlerel.dev500880.app733542.extra.TOTAL_BYTES", 0);
                final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH");
                final String filename = toPath != null ? baseName(toPath) : "";

                final NotificationCompat.Builder builder =
                    getNotificationBuilder();

                builder.setContentText(filename);

                builder.setProgress(
                    (int) totalBytes, (int) progressBytes, false);

                final Notification notification = builder.build();

                notificationManager
                    .notify(R.id.audio_download_notification, notification);

                return;
            }

            // Marks the entry CANCELLED and releases the count only if the URI was pending here.
            if ("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 ||
                    (!isCurrentCache && !currentCache.contains(
                        fromUri)))
                    return;

                currentCache.setState(
                    fromUri,
                    DownloadState.CANCELLED);

                if (isPendingDownload(fromUri)) {
                    removePending(fromUri);

                    finishDownload();
                }

                return;
            }

            // Marks the entry ERROR and passes the error on. With a message, a new ERROR broadcast
            // carries it but no FILE extra; without one, broadcastError sends an empty FILE. The
            // count is released if the URI was pending.
            if ("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 ||
                    (!isCurrentCache && !currentCache.contains(
                        fromUri)))
                    return;

                currentCache.setState(
                    fromUri,
                    DownloadState.ERROR);

                final String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.ERROR_MESSAGE");
                if (errorMessage == null || errorMessage.length() <= 0) {
                    broadcastError();
                } else {
                    Intent i = new Intent();
                    i.setAction(
                        "com.ixlerel.dev500880.app733542.AudioCache.broadcast.ERROR");

                    i.addCategory(
                        "android.intent.category.DEFAULT");

                    i.putExtra(
                        "com.ixlerel.dev500880.app733542.extra.ERROR_MESSAGE",
                        errorMessage);

                    localBroadcastManager.sendBroadcast(i);
                }

                if (isPendingDownload(fromUri)) {
                    removePending(fromUri);

                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes set by the MERGE_AND_DELETE extra. In merge
     * mode a LOADED result goes to mergeCache, FILE_NOT_FOUND sets the not-found flag, and ERROR
     * is ignored. In plain mode a LOADED result is applied only for the current name, and the
     * other results count only for loadingFileName.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0)
                    return;

                if (intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.MERGE_AND_DELETE", false)) {
                    if (mergeCache(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // The map the loader registered under the name becomes current, with any
                    // entries added since the switch merged into it, as long as it is a different
                    // object from the current map.
                    switchCache(fileName, true);
                    if (fileName.equals(queuedFileName))
                        queuedFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // The load guard is cleared only in plain mode; a merge-mode result never held
                    // it.
                    loadingFileName = "";
                }

            } else if ("com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev500880.app733542.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");
                if (!intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, and only for the name in savingFileName. Results for any
     * other name are stale and dropped. Each accepted result clears the guard and then loads a
     * queued name, if there is one. Only SAVED updates lastSaveTime, so a cancelled or failed save
     * leaves the data marked as changed.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");

                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                lastSaveTime = System.currentTimeMillis();

                Intent i = new Intent();
                i.setAction(
                    "com.ixlerel.dev500880.app733542.AudioCache.broadcast.SAVED");

                i.addCategory(
                    "android.intent.category.DEFAULT");

                i.putExtra(
                    "com.ixlerel.dev500880.app733542.extra.FILENAME",
                    fileName);

                localBroadcastManager.sendBroadcast(i);
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    // loadCache clears the queued name itself when it matches; the assignment
                    // below clears it even when loadCache returns early because that name is
                    // already loading.
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");

                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                broadcastCancelled(fileName);
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FILENAME");

                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                broadcastError();
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }
}
