/*
 * Runs playlist work (load from a file, expand with tracks from array resources, save to a file)
 * on the IntentService worker thread, one intent at a time. Each step records a PlaylistStatus in
 * both a field and SharedPreferences through setStatus, and reports its outcome as a local
 * broadcast. The static loadedPlaylist carries the current playlist between intents and between
 * service instances. A CANCEL intent is handled in onStartCommand on the main thread: it flags the
 * running loader or expander, and the worker checks those flags after each step.
 */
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
 * Maintenance (loading, expanding, saving) of the playlist.
 */
public class Audioplayer_1589185079_9580745d66_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent dispatches on the first three actions; CANCEL is acted on in onStartCommand,
	 * so it takes effect while an earlier intent is still being worked.
	 */
	private static final String ACTION_LOAD = "com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.action.CANCEL";
	/**
	 * Outcomes are sent only through LocalBroadcastManager, so only receivers inside this app get
	 * them; each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
			"com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.STATUS";

	/**
	 * The status is kept under STATUS_ID in these preferences, so the static getStatus helpers can
	 * read it from any component without the service.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager";
	private static final String STATUS_ID = "STATUS";

	public Audioplayer_1589185079_9580745d66_PlaylistManager()
	{
		super("Audioplayer_1589185079_9580745d66_PlaylistManager");
	}

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned on the worker thread before use, so that onStartCommand and onDestroy on the main
	 * thread can cancel whichever object is in flight.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it, so it holds for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance; set on a successful load or expand, or through
	 * setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Created in onCreate; every broadcast method relies on that having run.
	 */
	private LocalBroadcastManager broadcaster;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589185079_9580745d66_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails or finds a stale file. On cancel, status is
	 * left as LOADING for the caller to act on; a file that is not a playlist is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored in the field before open so that a CANCEL arriving during open can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistFile();

		if (loader != null)
		{
			try
			{
				// Taken before open, so age is measured from when loading started. With a one-day
				// max of 86,400,000 ms and a file stamped 90,000,000 ms earlier, age exceeds the
				// max and the file is STALE; a timestamp in the future gives a negative age and is
				// also STALE.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentTimeMillis - loader.timestamp;

					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						// -- the playlist is stale: -- //
						setStatus(PlaylistStatus.STALE);

						return null;
					}

					// AudioService is told about the playlist here, before onHandleIntent
					// broadcasts PLAYLIST_LOADED.
					playlist = loader.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets other components set the playlist that a later SAVE or EXPAND works on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audioplayer_1589185079_9580745d66_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Used by SAVE and, when asked, after EXPAND. A null playlist or a null or empty filename ends
	 * at once with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Held in the loader field; onDestroy leaves it alone while the status is SAVING, so
		// stopping the service does not cancel a save.
		loader = new Playlist.PlaylistFile(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);

			// Success returns early, so the error lines below run only after an IOException.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, keeping the field and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_ID, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so by the time setStatus returns, getStatus sees the new value.
	 */
	private void saveStatus(final String id, final PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(id, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which error or cancel state led here;
	 * the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; saveStatus writes status.name(), which
	 * valueOf maps back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(STATUS_ID))
		{
			status = PlaylistStatus.valueOf(settings.getString(STATUS_ID, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the stored value, so callers outside the service see the state last set by
	 * the worker thread.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Both the ACTION_ and BROADCAST_ strings begin with this prefix, so receivers can match on
	 * it; the EXTRA_ names use a different one.
	 */
	public static String getActionPrefix()
	{
		return "com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Pending or running loaders and expanders are cancelled when the service is destroyed,
		// except a loader that is saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
	{
        // IntentService calls this on a single worker thread, in the order the intents arrived.
        if (intent != null)
		{
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true from the moment work begins.
				setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// -- loading was cancelled: -- //
            	if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
            	{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

                    return;
            	}

				if (playlist != null)
				{
					// -- send the success message: -- //
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getLoadedPlaylist gets this playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					// -- send the failure message: -- //
					Intent broadcast = new Intent();
					// The status extra tells receivers why loading failed, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
            }
            else if (ACTION_EXPAND.equals(action))
            {
				// Expanding builds on the playlist already held in loadedPlaylist and fails with
				// ERROR_EXPANDING if there is none.
				setStatus(PlaylistStatus.EXPANDING);

            	Playlist loaded = loadedPlaylist;

            	if (loaded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				String playlistId = loaded.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// False for an empty filename; a missing filename still passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				// A CANCEL that arrived before this point stops the expand before any resources
				// are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);

					return;
				}
				else
				{
					Resources resources = getResources();

					if (resources != null)
					{
						Playlist.keepContext(this);
						expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);

						if (expander != null)
						{
							// The four arrays come from the resource ids in the intent and are
							// passed together to addTracks.
							String [] files = resources.getStringArray(filesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descriptionsResId);
							String [] trackTypes = resources.getStringArray(trackTypesResId);

							// Carried over so the expanded playlist keeps the loaded playlist's
							// author, artwork, description and category.
							expander.author = loaded.author;
							expander.artwork = loaded.artwork;
							expander.description = loaded.description;
							expander.category = loaded.category;

							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after build as well, since a CANCEL can arrive while tracks are being
				// added; playlistId was taken from the loaded playlist before expanding.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					// -- send a success message: -- //
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					if (saveAfterExpanding)
					{
						// Runs only after the EXPANDED broadcast, so receivers hear about the
						// expansion before any save result.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            }
            else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment, whether it came from LOAD,
				// EXPAND or setLoadedPlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the in-flight loader
	 * or expander at once, even while the worker is busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels any pending or running work again.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed to super, so it is queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
