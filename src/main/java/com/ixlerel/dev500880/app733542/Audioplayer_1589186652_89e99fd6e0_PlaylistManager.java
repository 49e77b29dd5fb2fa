package com.ixlerel.dev500880.app733542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * IntentService that loads a playlist from a local file, expands it with tracks taken from resource arrays
 * and saves it to a local file.
 * </p>
 * <p>
 * The current status is persisted in the shared preferences and results are reported via local broadcasts.
 * </p>
 */
public class Audioplayer_1589186652_89e99fd6e0_PlaylistManager extends IntentService {

    /**
     * The prefix shared by the actions and broadcasts of this service.
     */
    public static String getNamePrefix() {
        // Only the ACTION_ and broadcast constants start with this prefix; the extra names use a
        // shorter one, so it cannot be used to build extra keys.
        return "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.";
    }

    /**
     * The Extra name for the filename of the local playlist file.
     */
    public static final String PLAYLIST_FILE_EXTRA_NAME         = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILENAME";
    /**
     * The Extra name for the ID of a playlist.
     */
    public static final String PLAYLIST_ID_EXTRA_NAME = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The Extra name for the status of a PlaylistManager.
     */
    public static final String STATUS_NAME_EXTRA_NAME = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.STATUS";
    /**
     * The Extra name for the resource id (usually R.array.X) for the playlist filenames.
     */
    public static final String PLAYLIST_FILES_RES_ID_EXTRA_NAME = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The Extra name for the resource id (usually R.array.X) for the track titles.
     */
    public static final String LS_TITLES_RES_ID_EXTRA_NAME      = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The Extra name for the resource id (usually R.array.X) for the track descriptions.
     */
    public static final String LS_DESCS_RES_ID_EXTRA_NAME       = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The Extra name for the resource id (usually R.array.X) for the track types.
     */
    public static final String LS_TRACK_TYPES_RES_ID_EXTRA_NAME = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The Extra name for the maximum age (in ms) of a local playlist file.
     */
    public static final String LS_PLAYLIST_MAX_AGE_MS_EXTRA_NAME = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The Extra name for the flag indicating if an expanded playlist should be written to a local file.
     */
    public static final String LS_PLAYLIST_SAVE_AFTER_EXPANDING_FLAG_EXTRA_NAME = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The name of the shared preferences file to store data related to playlist loading. */
    private static final String  SHARED_PREFS_NAME = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager";
    /** The key used to store the loading status value within the above shared preferences file. */
    private static final String  STATUS_KEY        = "STATUS";

    /**
     * The default maximum age of a playlist file, in milliseconds, before it counts as stale.
     */
    private static final long    DEFAULT_LS_PLAYLIST_MAX_AGE_MS = 24L * 60L * 60L * 1000L; // one day

    /**
     * The action constants are private. Only createLoadIntent builds an intent from outside, so
     * the EXPAND, SAVE and CANCEL intents are assembled here with the same constants.
     */
    private static final String  ACTION_LOAD = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.action.LOAD";
    private static final String  ACTION_EXPAND = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.action.EXPAND";
    private static final String  ACTION_SAVE = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand, which runs on the main thread at once. Intents given
     * to onHandleIntent run one at a time on the worker thread, so a cancel handled there would
     * wait behind the work it is meant to stop.
     */
    private static final String  ACTION_CANCEL = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.action.CANCEL";
    public static final String  BROADCAST_ACTION_PLAYLIST_SAVED = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String  BROADCAST_ACTION_ERROR = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.ERROR";
    public static final String  BROADCAST_ACTION_LOADED = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String  BROADCAST_ACTION_NOT_LOADED = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_ACTION_EXPANDED = "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * This is static, so every instance of the service shares it. EXPAND reads it as its source
     * and SAVE writes it. It is replaced only after a successful load or expand.
     */
    private static Playlist loadedPlaylist;

    /* kept so that running work can be cancelled from onStartCommand and onDestroy */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * The worker thread writes this and onDestroy reads it on the main thread, so it is volatile.
     * setStatus keeps it equal to the value persisted in the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * onStartCommand sets this on the main thread and the worker reads it. Nothing here ever
     * resets it to false.
     */
    private volatile boolean cancelled;



    /**
     * Creates an intent to load a local playlist file, regardless of its age.
     * @param context   the context to start the service in
     * @param filename  the filename of the playlist file to load.
     * @return the intent to use to start the service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = createBaseIntent(context, ACTION_LOAD);
        intent.putExtra(PLAYLIST_FILE_EXTRA_NAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
        // when ageMillisecs > 0.
        intent.putExtra(LS_PLAYLIST_MAX_AGE_MS_EXTRA_NAME, 0L);
        return intent;
    }

    private static Intent createBaseIntent(final Context context, final String action) {
        final Intent intent = new Intent(action, null, context, Audioplayer_1589186652_89e99fd6e0_PlaylistManager.class);
        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long ageMillisecs) {
        Playlist playlist = null;

        // Stored in the field before open, so a cancel from onStartCommand or onDestroy can reach
        // the store while it is still opening.
        this.playlistStore = new Playlist.PlaylistFile();
        if (this.playlistStore != null) {
            try {
                // The time is taken before open, so the time spent opening does not count towards
                // the file's age.
                final long timeNow = System.currentTimeMillis();
                this.playlistStore.open(this, filename);
                // When the store was cancelled, no status is set here and null is returned.
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    // Example: timestamp 1,000 ms before now with the default max age of
                    // 86,400,000 gives fresh. lastAge < 0 means the timestamp is later than now,
                    // and that also counts as stale.
                    final long lastAge = timeNow - this.playlistStore.timestamp;
                    if (ageMillisecs > 0 && (lastAge < 0 || lastAge > ageMillisecs)) {
                        // the file is too old by now or invalid...
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistStore.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    // the file is no playlist
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the last status persisted by the service.
     * @param context the main applications context
     * @return the last status of the service.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            final String statusString = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Lets callers supply the source playlist for EXPAND and SAVE without running a LOAD.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Does some basic playlist file handling, so that the calling activity does not need to worry about PlaylistStores etc.
     * @param playlist The playlist to save
     * @param newFileName The file to save it to. If null or empty, an error is reported.
     */
    private void savePlaylist(final Playlist playlist, final String newFileName) {
        boolean successfullySaved = false;

        // A null playlist, a null filename or an empty filename skips saving and ends in
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && newFileName != null && !"".equals(newFileName)) {
            this.setStatus(PlaylistStatus.SAVING);

            this.playlistStore = new Playlist.PlaylistFile(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, newFileName);
                successfullySaved = true;
                this.setStatus(PlaylistStatus.SAVED);
            } catch (final IOException e) {
                // The exception is only printed. successfullySaved stays false, so the error
                // branch below reports it.
                e.printStackTrace();
            }
        }

        if (successfullySaved) {
            this.broadcastPlaylistSaved(newFileName);
        } else {
            // The status must be set before broadcastError, because the broadcast copies the
            // current status into its extras.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(newFileName, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // the status is tracked locally and persisted into the app's shared preferences
        this.status = newStatus;
        // The value is persisted so that the static readStatus and is*() helpers see it. It stays
        // there after the service has stopped, until the next setStatus.
        this.saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(final String newFileName) {
        final Intent localIntent = createBroadcastIntent(BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.putExtra(PLAYLIST_FILE_EXTRA_NAME, newFileName);
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously. That is acceptable here because callers run on the
                // worker thread, and a readStatus that follows sees the new value.
                editor.commit();
            }
        }
    }

    private static Intent createBroadcastIntent(final String action) {
        final Intent localIntent = new Intent();
        localIntent.setAction(action);
        // IntentFilter matching needs every category of the intent to appear in the filter.
        // Receivers must therefore add CATEGORY_DEFAULT to their filters to get these broadcasts.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return localIntent;
    }

    private void broadcastError(final String filename, final String origin) {
        final Intent localIntent = createBroadcastIntent(BROADCAST_ACTION_ERROR);
        localIntent.putExtra(STATUS_NAME_EXTRA_NAME, this.status.name());
        if (filename != null) {
            localIntent.putExtra(PLAYLIST_FILE_EXTRA_NAME, filename);
        }
        if (origin != null) {
            localIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, origin);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1589186652_89e99fd6e0_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1589186652_89e99fd6e0_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1589186652_89e99fd6e0_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1589186652_89e99fd6e0_PlaylistManager() {
        super("Audioplayer_1589186652_89e99fd6e0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this instance, so it must be set before onHandleIntent
        // runs. IntentService handles intents only after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Running saves are left to finish. Loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            // if we're currently saving then we should not cancel the saving
            if (this.playlistStore != null) {
                if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
                    this.playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so readers of the persisted
                // status see that work has started.
                this.setStatus(PlaylistStatus.LOADING);

                final String  filename = intent.getStringExtra(PLAYLIST_FILE_EXTRA_NAME);
                // When the extra is missing, files older than one day count as stale.
                // createLoadIntent always passes 0.
                final long ageMillisecs = intent.getLongExtra(LS_PLAYLIST_MAX_AGE_MS_EXTRA_NAME, DEFAULT_LS_PLAYLIST_MAX_AGE_MS);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;

                } else {
                    // try to load the Playlist from the given local file...
                    Playlist playlist = this.loadPlaylist(filename, ageMillisecs);
                    // Cancellation is checked after the load. A playlist that was read is then
                    // discarded and loadedPlaylist stays unchanged.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent localIntent = createBroadcastIntent(BROADCAST_ACTION_LOADED);
                                // loadedPlaylist is replaced only on success. A failed load keeps
                                // the previous playlist.
                                loadedPlaylist = playlist;
                                localIntent.putExtra(PLAYLIST_FILE_EXTRA_NAME, filename);
                                localIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else {
                            final Intent localIntent = createBroadcastIntent(BROADCAST_ACTION_NOT_LOADED);
                            // The status extra tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(STATUS_NAME_EXTRA_NAME, this.status.name());
                            localIntent.putExtra(PLAYLIST_FILE_EXTRA_NAME, filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a concurrent setLoadedPlaylist cannot swap the
                // source partway through.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;

                // All four array ids are needed. When an extra is missing, 0 is passed, which is
                // not a valid resource id, and getStringArray throws Resources.NotFoundException.
                final int lsPlaylistFilesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA_NAME, 0);
                final int lsPlaylistTitlesResId = intent.getIntExtra(LS_TITLES_RES_ID_EXTRA_NAME, 0);
                final int lsPlaylistDescriptionsResId = intent.getIntExtra(LS_DESCS_RES_ID_EXTRA_NAME, 0);
                final int lsPlaylistTrackTypesResId = intent.getIntExtra(LS_TRACK_TYPES_RES_ID_EXTRA_NAME, 0);

                final String  filename = intent.getStringExtra(PLAYLIST_FILE_EXTRA_NAME);
                // An empty filename turns off saving. A null filename with the flag set reaches
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean writeToFile = ("".equals(filename)) ? false : intent.getBooleanExtra(LS_PLAYLIST_SAVE_AFTER_EXPANDING_FLAG_EXTRA_NAME, false);

                Playlist playlist;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before tracks are added, so cancel() from
                        // onStartCommand or onDestroy can reach an expansion that is in progress.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null) {
                            final String[] lsPlaylistFiles = res.getStringArray(lsPlaylistFilesResId);
                            final String[] lsPlaylistTitles = res.getStringArray(lsPlaylistTitlesResId);
                            final String[] lsPlaylistDescriptions = res.getStringArray(lsPlaylistDescriptionsResId);
                            final String[] lsPlaylistTrackTypes = res.getStringArray(lsPlaylistTrackTypesResId);
                            this.expander.author = sourcePlaylist.author;
                            this.expander.artwork = sourcePlaylist.artwork;
                            this.expander.description = sourcePlaylist.description;
                            this.expander.category = sourcePlaylist.category;
                            playlist = this.expander.addTracks(lsPlaylistFiles, lsPlaylistTitles, lsPlaylistDescriptions, lsPlaylistTrackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // the expander may have been cancelled meanwhile
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // notify the AudioService about the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent localIntent = createBroadcastIntent(BROADCAST_ACTION_EXPANDED);
                            // Replacing loadedPlaylist means a later SAVE, or the save below,
                            // writes the expanded playlist.
                            loadedPlaylist = playlist;
                            localIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status goes from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (writeToFile) {
                            // write the expanded playlist to the given file
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(PLAYLIST_FILE_EXTRA_NAME);
                // Saves whatever loadedPlaylist holds at this moment. If it is null, the result is
                // ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancelling also ends the service through stopSelf, so onDestroy runs and signals the
            // store and expander again.
            if (ACTION_CANCEL.equals(action)) {
                // cancel the running operation, set the cancelled flag and stop the service
                this.cancelled = true;
                if (this.playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        // super still queues the intent, so a CANCEL also reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
