/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action and reporting outcomes through local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static getStatus, isLoading, isSaving and isExpanding helpers can query progress from any
 * component. The static loadedPlaylist holds the playlist most recently loaded or expanded, and
 * expand and save both start from it, so a load or setCurrentPlaylist must come first. Cancel
 * requests are caught on the main thread in onStartCommand and reach the worker through the
 * cancelled flag and the current file or expander objects.
 */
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

public class Audioplayer_1589186215_8446ecba4d_PlaylistManager extends IntentService {
    /**
     * Created in onCreate; every broadcast helper below sends through it, so broadcasts stay
     * within this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Action and broadcast names are built by appending to this prefix, which getActionPrefix also
     * exposes, while extras use the separate prefix below.
     */
    public static final String ACTION_PREFIX_STRING = "com.ixlerel.dev500880.app733542.Audioplayer_1589186215_8446ecba4d.PlaylistManager.";
    private static final String EXTRA_PREFIX_STRING = "com.ixlerel.dev500880.app733542.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX_STRING + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX_STRING + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX_STRING + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX_STRING + "action.SAVE";
    public static final String BROADCAST_ERROR = ACTION_PREFIX_STRING + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_STRING + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_STRING + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_STRING + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_STRING + "broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX_STRING + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_STRING + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_STRING + "extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_STRING + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_STRING + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_STRING + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_STRING + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_STRING + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX_STRING + "extra.STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value persisted under STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file of the current load or save so a cancel or onDestroy on the main thread can
     * mark it cancelled; each load and save replaces it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and not cleared anywhere in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives individual service instances and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    private static final String GLOBAL_PREFS_STRING = "com.ixlerel.dev500880.app733542.Audioplayer_1589186215_8446ecba4d.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; used only when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    public Audioplayer_1589186215_8446ecba4d_PlaylistManager() {
        super("Audioplayer_1589186215_8446ecba4d_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as no limit, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589186215_8446ecba4d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, open failure, stale file or read error. In the cancel case status is
     * left unchanged, and the caller decides what to broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        // Stored in the field before open so a cancel arriving on the main thread can mark this
        // file while it is opening.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Age is measured from the moment before open, so time spent opening does not
                // count toward it.
                final long timeNow = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // A cancelled but not failed open returns null with status still LOADING; the
                // caller's cancel check then sets CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                final long fileTimestamp = playlistFile.timestamp;
                // Example with the default one-day limit: a timestamp 25 hours old gives
                // 90,000,000 > 86,400,000 and the file is STALE; a timestamp in the future gives a
                // negative age, also STALE whenever the limit is positive.
                final long fileAge = timeNow - fileTimestamp;
                // a non-positive maximum age accepts a file of any age
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = playlistFile.readPlaylist(this);
                // FRESH is recorded before AudioService is told about the new playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);

            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * EXPANDING counts as loading, and in isSaving as saving, since an expansion builds a new
     * playlist and may save it afterwards.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value, so it answers even when the service is not running; with nothing
     * stored it returns UNKNOWN, and Enum.valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(GLOBAL_PREFS_STRING, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                final String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;
    }

    /**
     * Field and preference are updated together, so the broadcast helpers, which read the field,
     * report the same status that getStatus returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX_STRING;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while SAVING, so a write under
        // way is left to proceed.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; createLoadIntent always sets 0
                // instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three cancel signals overrides the result: a playlist read just
                    // before the cancel is not broadcast as loaded and loadedPlaylist keeps its
                    // old value.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            broadcastPlaylistLoaded(filename, result);
                        } else {
                            // The broadcast carries the status loadPlaylist left, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    // Reached for a null or empty filename, before any file is touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static, so a setCurrentPlaylist during the expansion does not
                // change what this run works on.
                final Playlist initialPlaylist = loadedPlaylist;
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save off; a null one passes this test and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Kept so the error broadcasts after the expansion can name the playlist.
                final String playlistId = initialPlaylist.id;

                // A cancel already received stops the job before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                } else {
                    if (initialPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            Playlist.keepContext(this);
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (expander != null) {
                                // Each resource id defaults to 0 when its extra is missing;
                                // getStringArray throws Resources.NotFoundException for an id it
                                // cannot find, and that exception leaves onHandleIntent.
                                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                final String[] file_array = r.getStringArray(filesResId);
                                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                final String[] title_array = r.getStringArray(titlesResId);
                                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                final String[] description_array = r.getStringArray(descriptionsResId);
                                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                final String[] trackType_array = r.getStringArray(trackTypesResId);

                                // set artwork and details to those of the original playlist
                                expander.author = initialPlaylist.author;
                                // The expanded playlist keeps the original's id and name from the
                                // constructor and these four fields, while the tracks come only
                                // from the resource arrays.
                                expander.artwork = initialPlaylist.artwork;

                                // set description and category to those of the original playlist
                                expander.description = initialPlaylist.description;
                                expander.category = initialPlaylist.category;
                                // The arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander.addTracks(file_array, title_array, description_array, trackType_array).build();
                            }
                        }
                    }
                }
                // A cancel during the expansion takes priority over any playlist it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Order matters: EXPANDED is set, AudioService is told, the broadcast replaces
                    // loadedPlaylist, and only then is the expanded playlist saved, leaving the
                    // status SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; a null playlist or filename
                // ends as ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it, though onDestroy does not cancel it
            // while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so other components calling getStatus see the new value before
     * any broadcast for it goes out.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(GLOBAL_PREFS_STRING, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * EXTRA_STATUS carries the status set just before each call, which tells a receiver which
     * failure or cancel happened; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Construct an Intent tying it to the ACTION (arbitrary event namespace)
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sent when a load ends without a playlist and without a cancel; loadedPlaylist is left
     * unchanged.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist result) {
        if (result != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending, so a receiver calling getCurrentPlaylist sees the new
            // playlist.
            loadedPlaylist = result;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Carries only the playlist id, no filename; the playlist itself becomes available through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(final Playlist result) {
        if (result != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // broadcast new playlist
            loadedPlaylist = result;
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(intent);
        }
    }
}
