package com.ixlerel.dev500880.app733542;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own control-bar click listener and its own row tap and row context-menu
 * listener; refreshPlaylistView passes this three times when it creates the AudioListAdapter.
 */
public class Audioplayer_1589186652_89e99fd6e0 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable consults
     * it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background colour for the music_controls bar, recorded in onToolbarSwatchReady only when a
     * real swatch value arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view can be found. Several
     * handlers compare it with the no_track string to tell the placeholder from a real title, and
     * it survives recreation under the StatusText key.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy. It stays set after
     * onStop and after a disconnect, so most uses test it for null rather than looking at
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set together when the cache service connects. When audioCacheService is null, the
     * context-menu download and delete paths start AudioCacheService with an intent instead of
     * calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache-service connection and cancelled in onStop before the cache service is
     * unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog refills it for
     * each track and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved while dialog 2 is up and reapplied after
     * layout in onPrepareDialog; each newly filled dialog resets it to 0 so a new track starts at
     * the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are exactly what dialog 2 displays. fillTrackInfo and the TrackInfoTask
     * listener write them before showDialog(2), and they go through the saved instance state so a
     * recreated dialog shows the same text. Null and empty both hide a section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo, so after recreation onPrepareDialog for dialog 3 starts the fetch again;
     * showTrackInfo and the loader listener clear it as soon as results arrive.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch for pendingTrack, one of the TrackInfoTask kinds created in
     * onPrepareDialog. Cancelling dialog 3 or reaching onDestroy cancels it with interruption
     * allowed.
     */
    TrackInfoTask pendingLoader;
    /**
     * URL of the last live stream whose metadata fetch failed. It is written from the
     * StreamMetadataTask callback and read on the main thread, hence volatile; isNewHtml compares
     * against it so the same stream is not queried again and its dialog opens at once with empty
     * metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays contain expandable entries. In that case the playlist comes from
     * the PlaylistManager service instead of being built directly, and only then does onStop save
     * it and onRestart reload or re-expand it.
     */
    private boolean playlistIsExpandable;
    /**
     * Consumed together with autoPlayTrack in onServiceConnected and refreshPlaylistView; onCreate
     * resets it to false before the playlist is chosen.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the action that shows progress while a playlist expands.
     * startProgressWhenActionReady remembers a showRefreshItem call made before the menu existed,
     * and needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all; the
     * two flags survive recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible. onPrepareDialog fills the view only when it is set,
     * both ways of closing the dialog clear it, and onCreate uses it to choose the age limit for
     * loading the saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After onServiceConnected adopts the service's object it may
     * be the very instance the service holds, so changes to its index or modes can reach the
     * service without any call.
     */
    private Playlist playlist;
    private AudioCacheState cacheState;
    /**
     * The views below are looked up lazily and cached; onStop drops titleView and seekBar so the
     * next lookup finds the views of the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from SettingsResolver, and both share paths use
     * it for the fallback text containing the app name.
     */
    int appNameResId = -1;
    /**
     * A pending set-as request: code 1 ringtone, 2 notification, 3 alarm, with the row index in
     * trackIndex. Both stay set while a rationale dialog, the system prompt or the write-settings
     * page is open, and each way out puts them back to -1.
     */
    private int requestCode = -1;
    private int trackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and its text replaced afterwards, instead of a new Toast
     * per message.
     */
    private Toast toast = null;
    /**
     * toolbarIconColor paints active controls and tintColor the inactive look of the mode
     * indicators; applyToolbarTheme recomputes both from the toolbar theme or the supplied colour.
     */
    private int toolbarIconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the player connection's callbacks, while bindRequested marks an
     * outstanding bindService call; onStop unbinds whenever bindRequested is set and then resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row context menu and the share action; both the menu builders and
     * the matching handlers in onContextItemSelected test them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility for the blinking time label; the blinker flips it on each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; the background task callbacks use it before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * by refreshPlaylistView or onServiceConnected, whichever first has both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service already holds and then performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the rest of this method still
            // tests audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the seek bar is enabled here only when
            // the service was already holding this screen's playlist.
            updateSeekBarState();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. The service holds a non-empty playlist that isSamePlaylist with
                // ours: adopt the service's object so both share index and player state. It holds
                // nothing or an empty list: hand it ours. It holds another screen's playlist:
                // leave both alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // resumePosition and setKeepPosition are cleared on both branches that
                        // exchange a playlist, the same pair playTrackAt clears before a play
                        // command.
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                }
                // An explicit track from the intent takes precedence over autoPlayFirst; both are
                // cleared so a later reconnection does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators read preferences first, so they come out right even when the
            // service's playlist was left alone.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService and bindRequested stay as they are, so onStop
            // still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connection selects this screen's cache file and starts
     * a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // mergeAndDeleteCache is called with the shared cache file name before setActiveCache
            // names this screen's file, and the sync task starts only after both calls have
            // returned.
            audioCacheService.mergeAndDeleteCache("audio_cache.dat");
            audioCacheService.setActiveCache("Audioplayer_1589186652_89e99fd6e0_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity's fields through this reference from its worker
            // thread, so it is set before execute.
            cacheSyncTask.activity = Audioplayer_1589186652_89e99fd6e0.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheState = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private DelayedBlinker blinker = new DelayedBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick writes the current flag and then inverts it. Starting from timeVisible
            // false, the first tick hides the label, the second shows it again, and so on until
            // stopBlinking forces it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Once-a-second refresh of the seek bar and the elapsed time. It reposts itself only while the
     * service reports playing, so it lapses on pause or stop; updateSeekBarState posts the first
     * tick.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the bar as is, but the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. A title gets its non-empty artist, album and year in
     * parentheses: title Song, artist A, no album, year 1999 gives Song (A, 1999); no artist,
     * album B, year 1999 gives Song (B, 1999). A web track appends a space and its URI, a track
     * without a title uses its URI alone, a null item leaves the text empty, and the result is
     * then placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of the three present the title stays bare, so no empty parentheses
                // appear.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a web track always gets a separating
                // space before its URI.
                text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a track as a sound: make sure external storage may be written, then
     * act. The code and index are stored in fields first because the rationale dialog and
     * onRequestPermissionsResult read them back from there rather than from parameters.
     */
    private void requestSetAsPermission(int code, int index) {
        this.requestCode = code;
        this.trackIndex = index;
        // A result other than PERMISSION_GRANTED means storage access is missing. The
        // rationale dialog is shown only when the platform asks for one; otherwise the system
        // prompt is raised directly and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button goes on to the system prompt, which
                            // reuses the stored requestCode.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1589186652_89e99fd6e0.this.requestCode = -1;
                                Audioplayer_1589186652_89e99fd6e0.this.trackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1589186652_89e99fd6e0.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audioplayer_1589186652_89e99fd6e0.this.requestCode);
                                return;
                            default:
                                Audioplayer_1589186652_89e99fd6e0.this.requestCode = -1;
                                Audioplayer_1589186652_89e99fd6e0.this.trackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1589186652_89e99fd6e0.this.requestCode = -1;
                        Audioplayer_1589186652_89e99fd6e0.this.trackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            return;
        }
        // Permission already held, so act at once. Codes 1, 2 and 3 select the ringtone,
        // notification and alarm types; any other code does nothing, and the pending request is
        // cleared either way.
        switch (code) {
            case 1:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.requestCode = -1;
        this.trackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to read this screen's playlist JSON, passing the age limit
     * through unchanged. The answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1589186652_89e99fd6e0_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589186652_89e99fd6e0_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a live-stream info fetch. It is reached from the metadata task's callbacks, so all
     * dialog work is posted to uiHandler; the pending fields are cleared first so
     * onSaveInstanceState stops saving a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final FetchResult metadata) {
        pendingLoader = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed, the fields are filled, and
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the view only while that flag is true.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Resets the dialog 2 fields for one track. Stream metadata counts only when it is not the
     * shared FetchResult.empty() instance, compared by identity. With a stream title, the shown
     * title becomes the track title, two line separators and the stream title, and a non-zero
     * status selects the online text. Artist, album and year are always blanked here, so a caller
     * that knows them must write them afterwards, as the TrackInfoTask listener does.
     */
    private void fillTrackInfo(AudioItem item, FetchResult metadata) {
        String shoutcast;
        if (metadata != null && metadata != FetchResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Paints the shuffle button: SEQUENTIAL gets the inactive tintColor and SHUFFLE the active
     * toolbarIconColor. The drawable is set only for the non-shuffle cases, so SHUFFLE keeps
     * whatever drawable the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = toolbarIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's, then updates the button,
     * persists the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Turning shuffle on reorders at once; switching back to SEQUENTIAL only changes the
            // mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when there is no local playlist or hasSameOrder
            // reports that it differs from the local one. When both fields point to one object, as
            // after onServiceConnected adopts it, the order already matches after the shuffle
            // above, so it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode, which reads preferences first, returns
        // the new mode immediately afterwards.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null and so change the mode without a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Paints the repeat button: OFF shows the plain icon in tintColor, ONE_TRACK the repeat-one
     * icon in toolbarIconColor, and ALL_TRACKS the plain icon in toolbarIconColor. The colour
     * filter applied after the switch is the one that stays on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = toolbarIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = toolbarIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same shape as setShuffleMode for repeat: the service is told through setRepeatMode, the
     * local playlist's field is set, the button repainted and REPEAT_MODE committed to
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or a tap outside reaches only cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * the service holds this screen's playlist, so playback started from another screen still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with the cache service bound and a non-empty path naming an existing file;
     * CacheSyncTask uses it to check downloaded entries against the disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * True when the URL is not the last one whose metadata fetch failed. Example: after a failure
     * on stream X, X gives false and its info dialog opens without a query, while any other stream
     * gives true. A null URL gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not write system settings, which setting a sound needs. The
     * explanation dialog's positive button opens the system page for this package with request
     * code 50, and onActivityResult continues the pending request from there.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        this.requestCode = code;
        this.trackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1589186652_89e99fd6e0.this.requestCode = -1;
                        Audioplayer_1589186652_89e99fd6e0.this.trackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev500880.app733542"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audioplayer_1589186652_89e99fd6e0.this.requestCode = -1;
                        Audioplayer_1589186652_89e99fd6e0.this.trackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audioplayer_1589186652_89e99fd6e0.this.requestCode = -1;
                Audioplayer_1589186652_89e99fd6e0.this.trackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track it is on.
     * When the service has no playlist, the loaded one is given as is.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isRestoreEnabled();
                // The current index is carried over only when the service's playlist no longer
                // matches the activity's one. When the tracks and the current index are equal, the
                // loaded playlist keeps its own index.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A playlist that is not the same one belongs to another screen, so the
                    // service keeps it and is not given the loaded list.
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own current index is kept when it still points at the item
                    // being played; otherwise the current item is looked up in the loaded list,
                    // first as an item and then by URI. Example: the service plays track X at
                    // index 3 and the loaded list has X at 5, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOfItem(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's own
                    // index in place.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's player state before the service is
                // given it with resumePosition reset to 0.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Ignores null or empty messages and reuses the one Toast for all others.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the control bar. A color of -1 asks for the icon colour of the toolbar_theme
     * attribute; if that attribute is unset, toolbarIconColor keeps its previous value. tintColor
     * is then the theme's inactive variant of it, or equal to it when no theme is set.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.wrapTheme(this, themeId));
                this.toolbarIconColor = color;
            }
        } else {
            this.toolbarIconColor = color;
        }

        this.tintColor = this.toolbarIconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.toolbarIconColor);
        }

        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarIconColor);
        }

        TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarIconColor);
        }

        ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators are painted with the inactive colour here; updateShuffleIndicator
        // and updateRepeatIndicator repaint them for active modes when they next run.
        ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarIconColor);
        }
    }

    /**
     * Starts SetRingtoneService for one row after checks in this order: storage mounted, playlist
     * present, index valid, not a live stream, and for the ringtone type a telephony radio. Each
     * failed check shows a long toast and stops. The outcome comes back as a RINGTONE_SET or ERROR
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeLabel accepts only the three RingtoneManager types used
                        // here, so type must be one of them when an error toast is built.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev500880.app733542.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev500880.app733542.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixlerel.dev500880.app733542.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays one row: moves the local cursor, gives the service the playlist and sends a play
     * intent carrying the index. Nothing is sent when the adapter has no item at that index or the
     * service is not yet known, although the local current index has already moved.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setKeepPosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev500880.app733542.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // This branch is reached only with a known service that is no longer bound, so it
            // binds again with the same intent; onServiceConnected then refreshes the seek bar
            // instead of the call below.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBarState();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns audio_event; the call sites discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the set-as error toasts. A switch matches by value, so TYPE_ALARM still reaches
     * its label although its case follows default; 3 and any other value throw
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
        }

        return this.getString(label);
    }

    /**
     * statusText is updated even when no title view exists yet, so later comparisons and the saved
     * state see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the PlaylistManager service. A
     * skeleton playlist with this screen's id, current modes and owner class is placed in
     * PlaylistManager's static slot before the EXPAND intent goes out, and SAVE_AFTER_EXPANDING
     * asks for the result to be written to the same JSON file loadSavedPlaylist reads. The refresh
     * progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1589186652_89e99fd6e0_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist onCreate builds directly from the arrays.
        expander.id = "Audioplayer_1589186652_89e99fd6e0/playlist_3";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1589186652_89e99fd6e0_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1589186652_89e99fd6e0_track_files);
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1589186652_89e99fd6e0_track_titles);
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1589186652_89e99fd6e0_track_descriptions);
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1589186652_89e99fd6e0_track_types);
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589186652_89e99fd6e0_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Puts the current playlist into the list: the adapter is created once and afterwards only
     * given the new playlist, then the saved scroll position is restored.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1589186652_89e99fd6e0));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Autoplay waits until both playlist and service exist; otherwise the pending values stay
        // for onServiceConnected. Playback starts only when the service is stopped, or paused on a
        // different playlist, so a paused track of this playlist is not restarted. autoPlayTrack
        // is used up even when playback is not started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * This file holds the shuffle and repeat modes shared by audio screens. List position is kept
     * separately in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev500880.app733542.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preference first, then the local playlist, then the service, then OFF. readSavedRepeatMode
     * returns null only when getPrefs does, because an absent key defaults to OFF, so the later
     * branches serve only that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; the saved PLAYLIST_MODE value decides
     * whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf needs the stored string to be a RepeatMode constant name, which setRepeatMode
     * satisfies by storing mode.name().
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * PLAYLIST_MODE holds a ShuffleMode name written by setShuffleMode; with the key absent the
     * result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListState under listIndex in the activity's own preferences,
     * or to the top when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. Records the first fully visible row and, with a
     * playlist, its player state and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; in that case scrolling restarts from the
            // top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Tests only that the service holds a playlist isSamePlaylist with this screen's; a paused or
     * stopped service still counts, and a null service or playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no per-app write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager is treated as a phone, so
     * ringtone options stay available.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; a read-only mount reports a different
     * state and does not count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action to show progress. Before onCreateOptionsMenu has run there is no
     * item yet, so the request is remembered in startProgressWhenActionReady and replayed when the
     * menu is built.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Collapses the progress and drops any request remembered for a later menu.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the control bar in line with the service. With this screen's playlist in the service,
     * the bar is enabled, its maximum set to the track duration, the time labels filled and, while
     * playing, the ticker started; otherwise the bar is disabled and labels and title return to
     * the idle look.
     */
    private void updateSeekBarState() {
        // Looked up anew on every call, since onStop drops the cached reference.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is none
                    // yet or it is the no_track placeholder, so an error message or a blank set by
                    // a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist;
                // setProgress calls from code arrive with fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not this screen's playback: the controls take the idle look and the list is redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the playlist in PlaylistManager's static slot and then asks the service to write it
     * to this screen's JSON file; the PLAYLIST_SAVED broadcast that follows is not acted on here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589186652_89e99fd6e0_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589186652_89e99fd6e0_playlist.json");
        Audioplayer_1589186652_89e99fd6e0_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Repaints both indicators from the preference-first getters, so they follow the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Forces the label visible after stopping, so a stop in the middle of a blink does not leave
     * the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action as group id and the row
     * index as item id, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs the item; the remaining entries depend only on the feature
                // switches and, for cache actions, on the item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony; notification and alarm sounds
            // are offered on every device.
            if (this.ringtoneMenuEnabled && this.isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The cache jobs that onContextItemSelected handles, as the cache service's state
            // allows them.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service CacheItem.empty() is used, and its downloaded flag
                // and state select the entries. A finished download offers delete, a queued or
                // running one offers stop, and anything else offers download and
                // download-and-play.
                CacheItem cached = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cached.downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else if (cached.state == CacheItem.DownloadState.QUEUED || cached.state == CacheItem.DownloadState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_stop_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource onCreate uses for the toolbar title.
        return this.getString(R.string.Audioplayer_1589186652_89e99fd6e0_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the string material.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings page opened with request code 50. resultCode is not
     * consulted; canWriteSettings is checked directly, and when it passes with a request pending
     * the storage-permission step follows, otherwise the request is dropped. super runs for every
     * code.
     */
    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        if (code == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.trackIndex != -1) {
                    requestSetAsPermission(this.requestCode, this.trackIndex);
                }
            } else {
                this.requestCode = -1;
                this.trackIndex = -1;
            }
        }
        super.onActivityResult(code, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons, dispatching on the view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play gives the service this screen's playlist and plays its current index,
                    // or 0 without a playlist, with player type 0 as in onStart.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlerel.dev500880.app733542.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev500880.app733542.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service owns this playlist it moves the track; otherwise only the local
                // cursor moves and the list redraws, so the next Play starts from the new
                // position. With no playlist a toast explains.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action picked in the row menu built by onCreateTrackContextMenu: the group id
     * selects the action and the item id is the row index. Handled groups return true; unknown
     * ones go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row index, so such items are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: remember the track and show progress dialog 3; onPrepareDialog for dialog 3
        // starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Set-as has two gates. Without write-settings permission the system page
                    // comes first and onActivityResult resumes; with it, requestSetAsPermission
                    // checks storage next.
                    if (canWriteSettings()) {
                        requestSetAsPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            // Shares the chosen row's text rather than what is playing; if that
                            // text came back empty, the listening_to form with the app name is
                            // used instead.
                            String text = buildNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, SettingsResolver.getAppName(this, appNameResId))
                                    : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play: the play command is built now, wrapped in a PendingIntent and
                // handed over with the download request as its autoplay intent.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // PendingIntents are matched without their extras, so each one gets a
                        // fresh request code from RequestIdGenerator; otherwise a second
                        // download-and-play could receive the first one's PendingIntent and its
                        // extras.
                        int requestId = RequestIdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        // The play intent names the row, the playlist id, the PlaylistManager name
                        // prefix, the title when present, and a second PendingIntent that reloads
                        // this screen's playlist file.
                        Intent playIntent = new Intent("com.ixlerel.dev500880.app733542.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev500880.app733542.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev500880.app733542.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev500880.app733542.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev500880.app733542.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589186652_89e99fd6e0_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev500880.app733542.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1589186652_89e99fd6e0_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1589186652_89e99fd6e0_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev500880.app733542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev500880.app733542.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Download only: the same two routes, with autoplay off.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev500880.app733542.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlerel.dev500880.app733542.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Stopping a download needs the bound service; with none bound, nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track in this
                // screen's playlist; other rows are ignored.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets a row's saved position. For the current track of this playlist the
                // service also seeks to 0; in both cases the cache service's value for the URI
                // becomes 0 when it is bound, and the list redraws only if something changed.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        // Deletes a download through the bound service, or with a DELETE intent
                        // when none is bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev500880.app733542.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the control bar and wires its buttons, prepares the list,
     * restores dialog and title state, reads autoplay from the intent, then either builds the
     * playlist from resources or asks PlaylistManager for it, and finally loads the ad and applies
     * the toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1589186652_89e99fd6e0_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep their own layout id. onToolbarSwatchReady relies on that
            // by finding R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // If inflation returns null, the stub itself is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // recyclerView is used without null checks from here on, so the layout must provide
        // R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once per instance; the field is not saved, so a recreated screen resolves it
        // again.
        if (this.appNameResId == -1) {
            this.appNameResId = SettingsResolver.getAppNameResId(this);
        }

        boolean restoringDialog;
        // The track-info dialog counts as being restored when it was showing or when a fetch was
        // in progress.
        if (savedState != null) {
            restoringDialog = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringDialog;
            // The key LastBad7Html must match the one onSaveInstanceState writes.
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingTrack = savedState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringDialog = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // The saved title is shown at once, before any service connection updates it.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }

        // The launching intent's autoplay is read on the first creation only, not on recreation.
        Intent intent = this.getIntent();
        if (intent != null && savedState == null) {
            // -1 when the intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // If PlaylistManager is idle the source is decided now. Expandable tracks need the
        // service: load the saved JSON, falling back to expanding on PLAYLIST_NOT_LOADED.
        // Otherwise the playlist is built right here from the four resource arrays with the saved
        // modes.
        if (!Audioplayer_1589186652_89e99fd6e0_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audioplayer_1589186652_89e99fd6e0_track_types,
                    R.array.Audioplayer_1589186652_89e99fd6e0_track_files);
            if (this.playlistIsExpandable) {
                // An expandable playlist always keeps the refresh action in the menu.
                this.needRefreshAction = true;
                // A saved playlist up to a day old is used. When a dialog is being restored, 0 is
                // passed instead.
                this.loadSavedPlaylist(!this.showingTrackInfo && !restoringDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1589186652_89e99fd6e0/playlist_3";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audioplayer_1589186652_89e99fd6e0_track_files,
                        R.array.Audioplayer_1589186652_89e99fd6e0_track_titles,
                        R.array.Audioplayer_1589186652_89e99fd6e0_track_descriptions,
                        R.array.Audioplayer_1589186652_89e99fd6e0_track_types);
                withTracks.type = Playlist.PlaylistType.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        } else {
            // PlaylistManager is still busy with an earlier request, so its broadcast will supply
            // the playlist. Expandability is recomputed only on first creation because recreation
            // restored it, and an expansion in progress shows the refresh progress.
            if (savedState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audioplayer_1589186652_89e99fd6e0_track_types,
                        R.array.Audioplayer_1589186652_89e99fd6e0_track_files);
            }

            if (Audioplayer_1589186652_89e99fd6e0_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
        // The rotation is read from the default display of the window service.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 derives the icon colours from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 shows the track information, 3 is the indeterminate progress while it
     * loads; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog can refill it for each track without
                // rebuilding the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both ways of closing clear showingTrackInfo, so the dialog is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs stops the task, forgets the track and
                        // removes the dialog so the next request creates a fresh one.
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is promoted to an always-visible action with its icon when enabled and removed
        // otherwise.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference; unbinding and receiver
        // cleanup already happened in onStop.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items marked handled stop here; the rest, including the shuffle
     * items after they change the mode, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen always answers goto_current_track with a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can return to it once
                // the expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text: the service's now-playing text when it has a track, with a web
                // track's URI appended; otherwise the local current track; if both give nothing,
                // the app-name form. Example: Song playing from a web stream gives the
                // listening_to text for Song, a space, and the stream URI.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, SettingsResolver.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position on every pause, so returning to the screen restores it.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs just before each showing. For dialog 2 it copies the stored
     * strings into the reused view; for dialog 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections below follows one rule: with non-empty text its heading,
            // divider and text are shown, otherwise all three are hidden, because the reused view
            // still carries the previous track's state.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; it is
                        // applied only when the description section is present.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams are queried for stream metadata unless this URL failed before; a
                // failure records the URL and still opens the dialog with empty metadata.
                if (track.type.isLiveStream()) {
                    if (this.isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Callback() {
                            @Override
                            public final void onMetadataLoaded(FetchResult metadata) {
                                showTrackInfo(track, metadata);
                            }

                            @Override
                            public final void onMetadataFailed(String url) {
                                lastBadHtml = url;
                                showTrackInfo(track, FetchResult.empty());
                            }
                        });
                        this.pendingLoader = metadataTask;
                        metadataTask.execute(track.uri);
                        return;
                    }
                    this.showTrackInfo(track, FetchResult.empty());
                    return;
                }
                this.pendingTrack = track;
                // Other tracks have their tags read. The listener clears the pending fields and
                // posts the dialog switch to uiHandler, so it works from whichever thread calls
                // it.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoLoaded(final String title, final String album, final String artist,
                            final String year) {
                        pendingLoader = null;
                        pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // fillTrackInfo blanks artist, album and year, so the loaded
                                    // tags are written after it; a null or empty loaded title
                                    // keeps the playlist's title.
                                    fillTrackInfo(track, null);
                                    if (title != null && title.length() > 0) {
                                        trackInfoTitle = title;
                                    }
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the app's assets, prefixed by the playlist folder
                // when there is one. Example: folder audio and file a.mp3 open audio/a.mp3; with
                // no folder, a.mp3.
                if (track.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.pendingLoader = assetTask;
                    try {
                        String file = track.uri;
                        // A screen restored while its playlist still loads has no folder yet.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingLoader = null;
                        this.pendingTrack = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other track is read by its URI.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                this.pendingLoader = remoteTask;
                remoteTask.execute(track.uri);
                return;
            }
            // Dialog 3 without a pending track is removed at once.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read through the
     * same preference-first getters as the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // OFF and any mode not listed check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Only the three set-as codes are handled; any other code goes to the superclass.
        switch (code) {
            case 1:
                // An empty grantResults means the prompt was dismissed. Codes 1, 2 and 3 become
                // types 1, 2 and 4 as in requestSetAsPermission. The stored request is cleared
                // whatever the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.trackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state, an expandable playlist is refreshed from
        // PlaylistManager's recorded status: EXPANDED expands again, SAVED reloads a file up to a
        // day old, and any other status leaves the current playlist as it is.
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1589186652_89e99fd6e0_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state onCreate reads back. pendingTrack is written only during a
     * fetch, so the fetch restarts after recreation; the scroll offset is read from the live view
     * and written only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first is still connecting.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.ixlerel.dev500880.app733542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev500880.app733542.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.ixlerel.dev500880.app733542.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app733542.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app733542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app733542.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app733542.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app733542.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app733542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev500880.app733542.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service reference from an earlier start is still set, so the controls reflect it
        // right away; a fresh connection calls this again from onServiceConnected.
        this.updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart. An expandable playlist is saved unless PlaylistManager is already saving
        // or expanding.
        if (this.playlistIsExpandable && !Audioplayer_1589186652_89e99fd6e0_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, because it reads
        // activity.audioCacheService on its worker thread.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is released
        // too.
        if (this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Receivers are unregistered and their fields nulled, which lets the next onStart register
        // fresh ones.
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped and the refresh progress collapsed; it is shown again when an
        // expansion is requested.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // A swatch of -1 leaves the control bar background alone; the icon colour always goes to
        // applyToolbarTheme, where -1 means derive it from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the set-as results. It only compares the action, and neither RINGTONE_SET nor
     * ERROR changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev500880.app733542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev500880.app733542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to PlaylistManager results for this screen: a loaded or expanded playlist replaces
     * the local one, an absent file starts an expansion, and an expansion error stops the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean adoptPlaylist = true;
            if ("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service adopts the new list only
                // when it is bound and holds either nothing or a playlist isSamePlaylist with the
                // old local one. A null service gives false, which keeps the setPlaylist call
                // below from running on null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    adoptPlaylist = false;
                }
                // Saved preferences override the modes stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1589186652_89e99fd6e0_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: syncServicePlaylist keeps the service on its current track, the list
                    // and indicators update, the loaded list is saved back, and only then does the
                    // service adopt it and the controls refresh.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBarState();
                    // A paused playlist that was just reloaded resumes the blinking time.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no save follows, since
                // expandPlaylist asked for saving after expansion, and the progress is hidden
                // whether or not a playlist arrived.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1589186652_89e99fd6e0_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED needs nothing. For ERROR the STATUS extra must name a PlaylistStatus
            // constant, or valueOf throws; only ERROR_EXPANDING stops the progress.
            if (!"com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev500880.app733542.Audioplayer_1589186652_89e99fd6e0.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.ixlerel.dev500880.app733542.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing is done unless the service holds this screen's playlist, so playback from
            // another screen leaves this one untouched.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev500880.app733542.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev500880.app733542.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant, or valueOf throws.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing: show the new title and the pause button, and reset the position
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: reset the position and blank a real title; the no_track placeholder
                    // is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing: updateSeekBarState sets the new duration and restarts the
                        // ticker.
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: show play and start the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev500880.app733542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // An absent SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.ixlerel.dev500880.app733542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlerel.dev500880.app733542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a real text that arrives while
                // the service is stopped becomes a blank unless the title is the placeholder,
                // matching the Stopped case above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message in the title when present.
            if (!"com.ixlerel.dev500880.app733542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev500880.app733542.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist entry with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every field access below goes through it from the
         * worker thread.
         */
        Audioplayer_1589186652_89e99fd6e0 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With the player service known, file checks are combined with player state:
                // entries for tracks other than the service's current one lose PLAYING or
                // STREAMING, and the current one takes its state from the service.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used for another screen's playlist, and isCurrent is
                    // then decided by matches against it.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is tested on each row so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag survives only while the cache is usable and
                                // the file exists. A DOWNLOADED state without the flag gets the
                                // flag back when the file is there, or returns to READY when it is
                                // not.
                                if (cached.downloaded) {
                                    if (!(cacheUsable && activity.cachedFileExists(cached.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.DownloadState.DOWNLOADED) {
                                    if (cacheUsable && activity.cachedFileExists(cached.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.DownloadState.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadState state = cached.state;
                                // Queued entries are started when downloading is allowed, but only
                                // for cacheable tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.DownloadState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.DownloadState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no change when neither.
                            if (samePlaylist && isCurrent) {
                                CacheItem.DownloadState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.DownloadState.STREAMING;
                                    } else {
                                        newState = CacheItem.DownloadState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.DownloadState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                if (cached.downloaded) {
                                    if (cacheUsable && activity.cachedFileExists(cached.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cached.state != CacheItem.DownloadState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cachedFileExists(cached.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.DownloadState.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned as a Boolean that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
