package com.ixlerel.dev500880.app733542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. Status is persisted in shared preferences so that the static helpers can query it
 * without an instance, and results go out only as local broadcasts.
 */
public class Audioplayer_1589185735_9614980794_PlaylistManager extends IntentService {

	/**
	 * The trailing dot lets action names be appended directly. With the dot stripped, the same
	 * string names the preference file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app733542.Audioplayer_1589185735_9614980794.PlaylistManager.";

	/**
	 * An action for loading a playlist
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * An action for expanding a playlist
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * An action for saving a playlist
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * An action for cancelling loading, expanding or saving a playlist
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * A broadcast action for a playlist that has been loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * A broadcast action for a playlist that has not been loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * A broadcast action for a playlist that has been expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * A broadcast action for a playlist that has been saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * A broadcast action for a playlist not loaded, expanded or saved due to an error
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


	/**
	 * A filename extra.  If no filename is supplied when one is expected, an error will occur.
	 */
	static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILENAME";

	/**
	 * A maximum age in milliseconds extra
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A playlist status extra
	 */
	private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.STATUS";

	/**
	 * An extra for whether to save a playlist after it is expanded
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * An extra for a playlist's unique ID
	 */
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A resource ID extra for an array of Strings acting as file names for a playlist.
	 */
	static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * A resource ID extra for an array of Strings acting as titles for a playlist.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * A resource ID extra for an array of Strings acting as descriptions for a playlist.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * A resource ID extra for an array of Strings acting as track types for a playlist.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads
	 * them in onStartCommand and onDestroy when cancelling.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set on the main thread and never reset, so every later load or expand handled by this
	 * instance also reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The current playlist, shared across instances of this service.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1589185735_9614980794_PlaylistManager() {
		super("Audioplayer_1589185735_9614980794_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist
	 *
	 * @param context  context for intent
	 * @param filename filename of playlist to load
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589185735_9614980794_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit. Intents built here therefore never get the 24-hour default applied
		// in onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Load a playlist from a local file
	 *
	 * @param filename         filename of playlist to load
	 * @param max_age_millisecs maximum age in milliseconds that the playlist file should be
	 *                          for the playlist to be loaded, or 0 for no maximum age
	 * @return playlist, or null if unable to load
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		playlistFile = new Playlist.PlaylistFile();

		try {
			if (playlistFile != null) {
				// Captured before the read, so a slow read does not add to the measured age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;

					// Only checked when a limit is given. A negative age means the file's
					// modification time lies in the future, which also counts as stale. Example:
					// limit 86400000, file modified 90000000 ms ago, so the result is STALE and
					// null is returned.
					if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
						// Playlist file is older than max age requested
						setStatus(PlaylistStatus.STALE);

						return null;
					}
					Playlist playlist = playlistFile.readPlaylist(this);

					// File was successfully read
					setStatus(PlaylistStatus.FRESH);

					// Hand the playlist to the AudioService
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				} else if (playlistFile.hasFailed()) {
					// The file is not a playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass; in the other order NOT_FOUND
			// could never be set.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			// File IO exception
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Also reached when the read was cancelled; on that path this method leaves the status
		// unchanged.
		return null;
	}

	/**
	 * Read the playlist manager status that is persisted across consecutive instances of the
	 * PlaylistManager class
	 *
	 * @param context context to read from
	 * @return playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must match the name used in persistStatus: ACTION_PREFIX without its trailing dot.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

		if (prefs != null) {
			String preference_key = "STATUS";

			if (prefs.contains(preference_key)) {
				// valueOf throws IllegalArgumentException if the stored string is not a current
				// constant name, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(preference_key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist
	 *
	 * @param playlist playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a local file
	 *
	 * @param playlist playlist to save
	 * @param filename filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes to the else branch, which sets
		// ERROR_SAVING and broadcasts an error without a playlist ID.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);

					// File was successfully written
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();

					// File IO exception
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// Error with playlist or filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the playlist manager status
	 *
	 * @param playlist_status status
	 */
	private void setStatus(PlaylistStatus playlist_status) {
		status = playlist_status;
		// Every status change is persisted before returning, so readStatus in other components
		// sees it at once.
		persistStatus("STATUS", playlist_status);
	}

	/**
	 * Notify any interested receivers that the playlist has been successfully saved to a file
	 *
	 * @param filename filename of playlist
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the filename to be used in a saved playlist receiver
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Persist the playlist manager status across consecutive instances of the PlaylistManager
	 * class
	 *
	 * @param preference_key   key
	 * @param playlist_mgr_status status
	 */
	private void persistStatus(String preference_key, PlaylistStatus playlist_mgr_status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(preference_key, playlist_mgr_status.name());
				// commit writes synchronously. This is called from the worker thread, so the
				// blocking write does not hold up the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that an error has occurred
	 *
	 * @param filename    filename of playlist
	 * @param playlist_id ID of playlist
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the name of the current status
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Get the current playlist
	 *
	 * @return the current playlist, or null if there is no current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether a playlist is being expanded
	 *
	 * @param context context
	 * @return whether a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlist_status = readStatus(context);
		return (playlist_status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is being either loaded or expanded
	 *
	 * @param context context
	 * @return whether a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is being either saved or expanded
	 *
	 * @param context context
	 * @return whether a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A running save is never marked cancelled here; pending or running loads are, and
		// expansions are always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				// Cancel the unfinished playlist file operation
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should not call {@link
	 * #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after its process has gone
	 *               away; see {@link android.app.Service#onStartCommand}
	 *               for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// Load playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);

					// Cancellation takes precedence over a returned playlist, which is then
					// neither stored nor broadcast as loaded. An expander cancelled by an earlier
					// request in this instance also counts.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Notify any receivers that the playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so that receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						// An error occurred loading the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Nothing to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist loaded or set earlier. With none, the result is
				// ERROR_EXPANDING and an error broadcast without an ID.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					// Save the playlist ID for later in case an error occurs and we need it
					String playlist_id = playlistToExpand.id;
					// Every resource ID extra must be supplied. A missing one stays 0, and
					// getStringArray(0) throws Resources.NotFoundException, which is not caught
					// here.

					// Get resource ID of the array of files for a playlist
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					// Get resource ID of the array of corresponding titles for a playlist
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					// Get resource ID of the array of corresponding descriptions for a playlist
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					// Get resource ID of the array of corresponding track types for a playlist
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
					// Defaults to false, so saving after expansion happens only when the extra is
					// explicitly true.
					boolean save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean shouldSaveAfterExpanding = ((!"".equals(playlist_filename)) && save_after_expanding);
					Playlist playlist = null;

					// Only a cancel that arrived before this point skips the expansion. A later
					// one is detected through isCancelled afterwards.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();

						if (res != null) {
							Playlist.keepContext(this);
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (playlistExpander != null) {
								String[] files_array = res.getStringArray(files_res_id);
								String[] titles_array = res.getStringArray(titles_res_id);
								String[] descriptions_array = res.getStringArray(descriptions_res_id);
								String[] track_types_array = res.getStringArray(track_types_res_id);
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlist = playlistExpander.addTracks(files_array, titles_array, descriptions_array, track_types_array).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist != null) {
						// Playlist was successfully expanded
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the AudioService which playlist has been expanded
						AudioService.onPlaylistExpanded(playlist);

						// Notify any receivers that the playlist has been successfully expanded
						if (playlist != null) {
							Intent broadcastIntent2 = new Intent();
							broadcastIntent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so that receivers reading
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent2);
						}

						// Runs after the EXPANDED broadcast, so the final status becomes SAVED or
						// ERROR_SAVING and receivers get a second broadcast.
						if (shouldSaveAfterExpanding) {
							savePlaylist(playlist, playlist_filename);
						}
					} else {
						// Playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					// Playlist could not be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread while onHandleIntent may still be busy, so
			// cancelling has to act here rather than wait in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					// Cancel the playlist file operation
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any pending or running expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
