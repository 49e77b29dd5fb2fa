/*
 * Drives the audio screen and AudioService through Host: open builds the screen and settles the
 * services it starts, the play and next helpers send intents straight to the service, and elapse
 * moves the paused main looper's clock so Host's 500 ms tracks run out. The screen's own playlist
 * holds four tracks, Tone A, C, E and G, at indexes 0 to 3. The tests check the controls against
 * the service state, what follows the last track in each repeat mode, persistence of shuffle and
 * repeat, errors, share text, loading a playlist the service lacks, auto-play, and the screen
 * finding its place again after the player moved on.
 */
package com.ixlerel.dev500880.app733542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();

    private ActivityController<Audioplayer_1589186652_89e99fd6e0> open(Intent intent) {
        // setup drives the screen to resumed; settle then runs the services it started,
        // AudioService among them.
        ActivityController<Audioplayer_1589186652_89e99fd6e0> screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class, intent).setup();
        host.settle();
        return screen;
    }

    private ActivityController<Audioplayer_1589186652_89e99fd6e0> open() {
        return open(new Intent(host.app, Audioplayer_1589186652_89e99fd6e0.class));
    }

    private static View row(Audioplayer_1589186652_89e99fd6e0 screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 binds the visible rows, without which
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(Audioplayer_1589186652_89e99fd6e0 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Audioplayer_1589186652_89e99fd6e0 screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void play(AudioService service, int index) {
        // The index extra chooses the track, and idling delivers what the service posts to the
        // main looper.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.ixlerel.dev500880.app733542.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void elapse(int millis) {
        // idleFor advances the clock and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();
        AudioService service = host.service(AudioService.class);

        // Row 1 is Tone C.
        row(screen, 1).performClick();
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", text(screen, R.id.track_title));
        // 500 ms is under one second, so the total reads 0:00.
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // 600 ms of clock time pass while paused, after which the current time is expected to be
        // INVISIBLE.
        elapse(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next from index 1 goes to 2, Tone E.
        click(screen, R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone E", text(screen, R.id.track_title));
        // Two steps back from index 2 reach 0, Tone A.
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playWithNoTrackMarkedStartsTheFirst() {
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();
        // With no track marked, play starts at index 0.
        click(screen, R.id.play);
        assertEquals("Tone A", host.service(AudioService.class).getCurrentItem().title);
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        open();
        AudioService service = host.service(AudioService.class);
        // Track 3 is the last, and in the default mode its end stops playback.
        play(service, 3);
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Stopped, service.getState());

        // Repeating all tracks wraps from index 3 to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 3);
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Repeating one track replays index 0 when it ends and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatChoicesPersistAndShufflePlaysEveryTrackOnce() {
        ActivityController<Audioplayer_1589186652_89e99fd6e0> first = open();
        click(first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two taps of the repeat indicator reach "repeating all".
        click(first.get(), R.id.indicator_repeat);
        click(first.get(), R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The screen is destroyed and settled so the choices are saved before the second screen
        // reads them.
        first.pause().stop().destroy();
        host.settle();

        Audioplayer_1589186652_89e99fd6e0 second = open().get();
        Menu menu = shadowOf(second).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked states reflect the saved choices.
        second.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        Playlist playlist = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // From index 0, size() automatic steps in shuffle mode are expected to reach four
        // different tracks, each one once.
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            seen.add(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        }
        assertEquals(4, seen.size());
    }

    @Test
    public void withoutPlaybackOfThisListNextAndPreviousOnlyMoveTheMark() {
        // The service holds another one-track playlist before the screen opens, so it is not
        // playing the screen's list.
        AudioService service = host.service(AudioService.class);
        Playlist.PlaylistExpander withTrack = new Playlist.PlaylistExpander("Other/list", "Other");
        withTrack.addTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""}, new String[] {"audio"});
        service.setPlaylist(withTrack.build());
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();

        // From no mark, two presses of next mark row 1 and one press of previous marks row 0,
        // while the service stays stopped and keeps the "Other" list.
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertTrue(row(screen, 1).isSelected());
        click(screen, R.id.prev);
        assertTrue(row(screen, 0).isSelected());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Other", service.getPlaylist().name);
    }

    @Test
    public void aStoppedTrackResumesWhereItWasWhenPlayedAgainFromOutside() {
        open();
        AudioService service = host.service(AudioService.class);
        // Track 0 plays for 200 ms and is stopped; playing it again resumes at 200 ms or later
        // rather than from 0.
        play(service, 0);
        elapse(200);
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        play(service, 0);
        assertTrue(service.getCurrentPosition() >= 200);
    }

    @Test
    public void aSourceThatCannotPlayShowsTheError() {
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();
        // Set after the screen has opened; from here every source fails to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);

        row(screen, 0).performClick();
        host.settle();

        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        assertTrue(text(screen, R.id.track_title).startsWith("Unable to play"));
    }

    @Test
    public void shareTextNamesTheTrackOrTheApp() {
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();
        // With nothing playing, the share text names the app.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio Player",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        RoboMenuItem share = new RoboMenuItem(R.id.share);
        // Group 4 with item id 1 shares track 1, Tone C.
        share.setGroupId(4);
        share.setItemId(1);
        screen.onContextItemSelected(share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Listening to Tone C", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItFirst() throws InterruptedException {
        // The screen is finished and the service's playlist cleared, so the play intent names a
        // playlist the service does not have.
        open().get().finish();
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(null);
        Intent load = Audioplayer_1589186652_89e99fd6e0_PlaylistManager.createLoadIntent(host.app, "Audioplayer_1589186652_89e99fd6e0_playlist.json");
        // The service stays stopped and sends the PendingIntent, which starts the playlist manager
        // with the load intent.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.ixlerel.dev500880.app733542.extra.TRACK_INDEX", 3)
                .putExtra("com.ixlerel.dev500880.app733542.extra.PLAYLIST_ID", "Audioplayer_1589186652_89e99fd6e0/playlist_3")
                .putExtra("com.ixlerel.dev500880.app733542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(AudioService.State.Stopped, service.getState());
        // The system runs the manager on its own worker thread, whose looper ends with the intent.
        Intent started = shadowOf(host.app).getNextStartedService();
        IntentServiceController<Audioplayer_1589186652_89e99fd6e0_PlaylistManager> manager =
                Robolectric.buildIntentService(Audioplayer_1589186652_89e99fd6e0_PlaylistManager.class, started).create();
        // A HandlerThread gives onHandleIntent a looper, and it quits after the intent so join can
        // return.
        HandlerThread worker = new HandlerThread("PlaylistManager");
        worker.start();
        new Handler(worker.getLooper()).post(() -> {
            manager.get().onHandleIntent(started);
            worker.quit();
        });
        worker.join(5000);
        // Once loaded, the requested index 3 plays: Tone G.
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone G", service.getCurrentItem().title);
    }

    @Test
    public void theAutoPlayTrackExtraStartsThatTrackOncePerLaunch() {
        ActivityController<Audioplayer_1589186652_89e99fd6e0> screen =
                open(new Intent(host.app, Audioplayer_1589186652_89e99fd6e0.class).putExtra("AutoPlayTrack", 2));
        AudioService service = host.service(AudioService.class);
        assertEquals("Tone E", service.getCurrentItem().title);

        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        // recreate keeps the launch intent, yet the extra is expected not to start playback again,
        // so the service stays stopped.
        screen.recreate();
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void comingBackAfterThePlayerMovedOnKeepsItsPlace() {
        ActivityController<Audioplayer_1589186652_89e99fd6e0> screen = open();
        AudioService service = host.service(AudioService.class);
        // Track 1 plays, the screen stops, and the track ends in the background, moving the player
        // on to index 2, Tone E.
        row(screen.get(), 1).performClick();
        host.settle();
        screen.pause().stop();
        host.settle();
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("Tone E", service.getNowPlayingText());

        // On return the screen follows the service's index and marks row 2 instead of keeping row
        // 1.
        screen.restart().start().resume();
        host.settle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone E", service.getNowPlayingText());
        assertTrue(row(screen.get(), 2).isSelected());
    }

    /**
     * Each next is handled at once by onStartCommand, so the index is read straight after it; the
     * main looper is idled once at the end.
     */
    private static List<Integer> next(AudioService service, int times) {
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
            played.add(service.getPlaylist().getCurrentIndex());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return played;
    }

    @Test
    public void theShuffledOrderIsPlayedInShuffleModeOnly() {
        // Another playlist of twenty tracks, loaded in SHUFFLE mode as a saved one is: not shuffled yet.
        String[] files = new String[20];
        String[] titles = new String[20];
        String[] types = new String[20];
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // The twenty tracks reuse four files in turn: a, c, e, g.
            files[i] = "tone_" + "aceg".charAt(i % 4) + ".wav";
            titles[i] = "Track " + i;
            types[i] = "audio";
            listOrder.add(i);
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1589186652_89e99fd6e0/other", "Other");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        AudioService service = host.service(AudioService.class);
        // The description array holds only nulls.
        service.setPlaylist(expander.addTracks(files, titles, new String[20], types).build());
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();

        // Twenty steps reach twenty different indexes in an order other than the list order, so
        // the list is shuffled once stepping begins.
        List<Integer> shuffled = next(service, 20);
        assertEquals(20, new HashSet<>(shuffled).size());
        assertNotEquals(listOrder, shuffled);

        // Two taps end with shuffle off, as the toast confirms.
        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        int current = service.getPlaylist().getCurrentIndex();
        // The expected order starts just after the current track: with current 7, rotating by -8
        // gives 8 to 19 and then 0 to 7.
        Collections.rotate(listOrder, -current - 1);
        assertEquals(listOrder, next(service, 20));
    }
}
