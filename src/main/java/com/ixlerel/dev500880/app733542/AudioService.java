/*
 * Playback service that drives one MediaPlayer at a time through Stopped, Preparing, Playing and
 * Paused. Every state change is copied into the current playlist's playerState and broadcast
 * locally. A PLAY for a playlist it does not hold sends that playlist's load intent and holds the
 * track index until onPlaylistLoaded brings a matching id. Each play builds a fresh player, uses
 * the cached file, the network URL or an asset descriptor as source, and prepares it
 * asynchronously. onPrepared starts playback, seeking first to a saved position if one is kept,
 * and completion advances by the playlist's rules.
 */
package com.ixlerel.dev500880.app733542;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with a MediaPlayer: asset tracks from the playlist's asset folder, web files and
 * streams by URL, or the downloaded copy when the screen's audio cache holds one. Screens bind to
 * it for its state and start it with the actions below; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.ixlerel.dev500880.app733542.audio.action.START";
    static final String ACTION_PLAY = "com.ixlerel.dev500880.app733542.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixlerel.dev500880.app733542.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixlerel.dev500880.app733542.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.ixlerel.dev500880.app733542.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.ixlerel.dev500880.app733542.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev500880.app733542.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app733542.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev500880.app733542.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev500880.app733542.extra.PLAYER_TYPE";

    static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev500880.app733542.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev500880.app733542.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev500880.app733542.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev500880.app733542.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app733542.broadcast.ERROR";

    /** The running service, for the playlist managers' static hand-over. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Where the next prepared track starts, when keepPosition is set. */
    public int resumePosition;
    /**
     * Set by stop() or setKeepPosition() and always cleared in onPrepared, so a saved position
     * applies to the next prepared track only.
     */
    private boolean keepPosition;

    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean streaming;
    /**
     * pendingPlaylistId and pendingTrackIndex name the play that waits for a playlist load; null
     * and -1 mean nothing is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;

    /**
     * A playlist manager loaded a playlist: it starts the play that waited for it, on the main
     * thread, whose looper outlives the manager's worker and so delivers the player's events.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Posted to the main looper, the same thread that runs onStartCommand, so the pending
        // fields and the player are changed there.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = running.get();
            // Example: a PLAY for playlist "b" at index 3 sets the pending pair to "b" and 3. A
            // later load of "a" does nothing, while a load of "b" clears the pair and plays track
            // 3 of it.
            if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                int index = service.pendingTrackIndex;
                service.pendingPlaylistId = null;
                service.pendingTrackIndex = -1;
                service.setPlaylist(loaded);
                service.play(index);
            }
        });
    }

    /**
     * A playlist manager expanded a playlist: a service holding that playlist takes the expanded
     * tracks, on the main thread, keeping its current track, modes and state.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = running.get();
            if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded)) {
                AudioItem current = service.getCurrentItem();
                // The current track is found again by uri, because expansion can shift indices; if
                // it is gone, the expanded playlist keeps its own current index.
                int index = current != null ? expanded.indexOfUri(current.uri) : -1;
                if (expanded.isValidIndex(index)) {
                    expanded.setCurrentIndex(index);
                }
                // Shuffle comes from the old playlist and repeat from the service's field, which
                // setRepeatMode keeps in step with the playlist.
                expanded.shuffleMode = service.playlist.shuffleMode;
                expanded.repeatMode = service.repeatMode;
                service.setPlaylist(expanded);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Leaves the reference alone if a newer instance has already replaced it.
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A playlist with no current track (-1) starts at its first.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load route needs both an id and a load intent, plus an id that differs from the
            // held playlist's. Otherwise the held playlist is used, so a PLAY without an id plays
            // whatever playlist is set.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the pending id, so a later load of that
                    // playlist is ignored.
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() and next() choose the index; play() stops playback when the playlist
                // rejects that index.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // START_NOT_STICKY means a killed process does not bring the service back with a null
        // intent, though the null check above still covers that case.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist's repeat mode and gives it the current state. The player is not touched,
     * so the old track keeps playing until the next play.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            playlist.playerState = state;
        }
    }

    public void setKeepPosition(boolean keep) {
        keepPosition = keep;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current track plays from the network rather than a file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return state != State.Stopped && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The position in milliseconds, or -1 without a prepared track. */
    public int getCurrentPosition() {
        // Read only while Playing or Paused; during Preparing the player has no valid position or
        // duration.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(position);
            // The broadcast carries the requested position, since MediaPlayer.seekTo completes
            // asynchronously.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(
                    "com.ixlerel.dev500880.app733542.extra.SEEK_POSITION", position));
        }
    }

    /** The title, with the artist when there is one; the uri for a track without a title. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // Example: title "Song" with artist "Band" gives "Song - Band"; an empty title falls back
        // to the uri.
        String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        return item.artist != null && item.artist.length() > 0 ? text + " - " + item.artist : text;
    }

    private void play(int index) {
        // A negative or out-of-range index stops playback instead of throwing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The current index moves first, so getCurrentItem() and the error message describe the
        // new track even if setting the source fails.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // The old player is reset and released before the new one is made, so at most one player
        // exists.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A downloaded copy takes precedence over the URL, and streaming is true only when the
            // network URL itself is the source.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isWebUrl()) {
                streaming = true;
                player.setDataSource(item.uri);
            } else {
                String folder = playlist.folder;
                // The asset path is the playlist folder joined with the track's relative uri. The
                // descriptor is closed once setDataSource returns, and the player keeps its own
                // reference.
                try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            // Preparing is broadcast before prepareAsync, so receivers see it before onPrepared or
            // onError can follow.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(
                    "com.ixlerel.dev500880.app733542.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting the source or starting preparation halts in Stopped and
            // broadcasts an error carrying the uri and message.
            fail("Unable to play " + item.uri + ": " + e.getMessage());
        }
    }

    /** The downloaded copy of a web track in its screen's cache, when the file is there. */
    private String getCachedPath(AudioItem item) {
        // The cache is registered under the playlist folder plus "_cache.dat", so playlists that
        // share a folder share a cache.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(playlist.folder + "_cache.dat");
        if (cache == null || !item.isWebUrl() || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        // A record marked downloaded whose file has vanished falls back to the network URL.
        return path != null && new File(path).exists() ? path : null;
    }

    private void resume() {
        // Reached only from a PLAY while Paused, when a player exists.
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Pauses only from Playing; a pause during Preparing is ignored, and playback then starts
        // in onPrepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /** Stopping remembers where the track was, for the next play that keeps its position. */
    private void stop() {
        int position = getCurrentPosition();
        // The position is -1 unless a track is Playing or Paused, so only a track that has played
        // part of its length is remembered.
        if (position > 0) {
            resumePosition = position;
            keepPosition = true;
        }
        halt();
    }

    /** Drops the player and reports the stop. */
    private void halt() {
        releasePlayer();
        streaming = false;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        halt();
        broadcast(new Intent(BROADCAST_ERROR).putExtra("com.ixlerel.dev500880.app733542.extra.ERROR_MESSAGE", message));
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.ixlerel.dev500880.app733542.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts stay inside the app's process.
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (keepPosition && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        // The saved position is used once: both fields are cleared whether or not a seek took
        // place.
        resumePosition = 0;
        keepPosition = false;
        mediaPlayer.start();
        setState(State.Playing);
    }

    /** On to the next track as the repeat and shuffle modes say; at the end, stop. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist apply the repeat and shuffle modes. A negative result ends
        // playback through halt(), which, unlike stop(), saves no position.
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next < 0) {
            halt();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail("Unable to play " + (item != null ? item.uri : "") + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
