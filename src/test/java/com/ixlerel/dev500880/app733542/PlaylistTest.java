/*
 * Exercises the playlist managers of the four Audioplayer screens under Robolectric: loading,
 * saving and expanding a playlist through intents, and the statuses they broadcast when that
 * fails. Tests build a manager intent with managerIntent, run it through handle, and then check
 * either the broadcasts that host.listen collected or the playlist a manager holds in static
 * state. Because that playlist is static, a test sets it before an EXPAND or SAVE and reads it
 * back afterwards. One test serves a PLS file from a local HTTP server to check how its entries
 * are resolved.
 */
package com.ixlerel.dev500880.app733542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Key prefix shared by the extras and status of every manager; only action and broadcast names
     * carry a screen prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app733542.PlaylistManager.extra.";
    /**
     * Name of the file, under the app's files directory, that the managers save to and load from.
     */
    private static final String FILE = "Audioplayer_1589186652_89e99fd6e0_playlist.json";
    /**
     * One helper per test instance; the tests reach the application, the queued work and the
     * collected broadcasts through it.
     */
    private final Host host = new Host();

    /**
     * Collects titles in playlist order, so an assertion checks the whole track order at once.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    /**
     * Builds from a new expander on each call over the asset folder playlist_3, with fixed details
     * that the expand and save tests check are kept.
     */
    private static Playlist shippedTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1589186652_89e99fd6e0/playlist_3", "Tones");
        expander.author = "Author";
        expander.artwork = "art.png";
        expander.description = "Tones to test with";
        expander.category = "Test";
        return expander.build();
    }

    /**
     * The action joins the screen prefix and the action word; for example, prefix
     * Audioplayer_1589186652_89e99fd6e0 and LOAD give
     * ...Audioplayer_1589186652_89e99fd6e0.PlaylistManager.action.LOAD. The component is set to
     * the given manager class, and the file name and the four track array resources go along as
     * extras.
     */
    private Intent managerIntent(Class<?> manager, String prefix, String action) {
        return new Intent("com.ixlerel.dev500880.app733542." + prefix + ".PlaylistManager.action." + action, null, host.app, manager)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1589186652_89e99fd6e0_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1589186652_89e99fd6e0_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589186652_89e99fd6e0_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589186652_89e99fd6e0_track_types);
    }

    /**
     * Idling the main looper delivers the broadcasts posted while the intent ran, so the listener
     * lists are filled before the assertions read them.
     */
    private void handle(Intent intent) {
        host.run(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenShowsTheExpandedListAndLoadsTheSavedOneNextTime() {
        ActivityController<Audioplayer_1589186652_89e99fd6e0> first = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup();
        // Settling lets the first launch's expansion and save finish before the list is inspected.
        host.settle();
        RecyclerView list = first.get().findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // Four items come from the shipped track arrays; index 2 is the third track, Tone E.
        assertEquals(4, adapter.getItemCount());
        assertEquals("Tone E", adapter.getItem(2).title);
        // After the first launch the expanded list has been saved, with status SAVED and FILE
        // present.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589186652_89e99fd6e0_PlaylistManager.readStatus(first.get()));
        assertTrue(new File(first.get().getFilesDir(), FILE).exists());

        // Refresh expands again, showing progress until the list comes back.
        MenuItem refresh = shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh);
        // The progress shows at once, before settling, and is gone once the expansion finishes.
        first.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Tearing down the first screen and settling its work means the second launch starts from
        // the saved file alone.
        first.pause().stop().destroy();
        host.settle();

        // The listener is registered before the second launch so its single LOADED broadcast is
        // caught.
        List<Intent> loaded = host.listen(Audioplayer_1589186652_89e99fd6e0_PlaylistManager.BROADCAST_ACTION_LOADED);
        ActivityController<Audioplayer_1589186652_89e99fd6e0> second = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup();
        host.settle();
        assertEquals(1, loaded.size());
        assertEquals(4, ((RecyclerView) second.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        // Saves the shipped list, then rewrites its timestamp to 2 × 86400000 = 172800000 ms in
        // the past, which is twice the 86400000 ms max age passed with LOAD, so the load must
        // report STALE.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(shippedTracks());
        file.save(host.app, FILE);
        File saved = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        List<Intent> notLoaded = host.listen(Audioplayer_1589186652_89e99fd6e0_PlaylistManager.BROADCAST_ACTION_NOT_LOADED);

        handle(managerIntent(Audioplayer_1589186652_89e99fd6e0_PlaylistManager.class, "Audioplayer_1589186652_89e99fd6e0", "LOAD")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMissingFileIsNotFoundAndACancelledLoadReportsCancelled() {
        // No step of this test writes FILE, so the first LOAD must end as NOT_FOUND.
        String prefix = "com.ixlerel.dev500880.app733542.Audioplayer_1589185079_9580745d66.PlaylistManager.broadcast.";
        List<Intent> results = host.listen(prefix + "PLAYLIST_NOT_LOADED", prefix + "ERROR");
        Intent load = managerIntent(Audioplayer_1589185079_9580745d66_PlaylistManager.class, "Audioplayer_1589185079_9580745d66", "LOAD");
        handle(load);
        assertEquals(prefix + "PLAYLIST_NOT_LOADED", results.get(0).getAction());
        assertEquals("NOT_FOUND", results.get(0).getStringExtra(EXTRA + "STATUS"));

        // CANCEL is delivered through onStartCommand first; handleIntent then runs the LOAD given
        // at build time, which must end with an ERROR broadcast carrying CANCELLED_LOADING as the
        // second result.
        IntentServiceController<Audioplayer_1589185079_9580745d66_PlaylistManager> manager =
                Robolectric.buildIntentService(Audioplayer_1589185079_9580745d66_PlaylistManager.class, load).create();
        manager.get().onStartCommand(managerIntent(Audioplayer_1589185079_9580745d66_PlaylistManager.class,
                "Audioplayer_1589185079_9580745d66", "CANCEL"), 0, 1);
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix + "ERROR", results.get(1).getAction());
        assertEquals("CANCELLED_LOADING", results.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingAddsTheM3uEntriesAndKeepsThePlaylistDetails() {
        // The manager expands its current playlist, so that playlist is set first. Afterwards the
        // four tones must be in order, with the last uri tone_g.wav, and the author, artwork,
        // description and category must be kept.
        Audioplayer_1589185735_9614980794_PlaylistManager.setCurrentPlaylist(shippedTracks());
        List<Intent> expanded = host.listen("com.ixlerel.dev500880.app733542.Audioplayer_1589185735_9614980794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

        handle(managerIntent(Audioplayer_1589185735_9614980794_PlaylistManager.class, "Audioplayer_1589185735_9614980794", "EXPAND"));

        assertEquals(1, expanded.size());
        Playlist playlist = Audioplayer_1589185735_9614980794_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E", "Tone G"), titles(playlist));
        assertEquals("tone_g.wav", playlist.getUri(3));
        assertEquals("Author", playlist.author);
        assertEquals("art.png", playlist.artwork);
        assertEquals("Tones to test with", playlist.description);
        assertEquals("Test", playlist.category);
    }

    @Test
    public void aFileThatIsNoPlaylistEndsTheLoadAsALoadingError() throws Exception {
        // Non-JSON text in FILE must make every manager's load end as ERROR_LOADING.
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (Class<?> manager : Arrays.asList(Audioplayer_1589185079_9580745d66_PlaylistManager.class, Audioplayer_1589185735_9614980794_PlaylistManager.class,
                Audioplayer_1589186215_8446ecba4d_PlaylistManager.class, Audioplayer_1589186652_89e99fd6e0_PlaylistManager.class)) {
            // Derives the screen prefix from the class name, e.g.
            // Audioplayer_1589185079_9580745d66_PlaylistManager gives
            // Audioplayer_1589185079_9580745d66.
            String prefix = manager.getSimpleName().replace("_PlaylistManager", "");
            List<Intent> notLoaded = host.listen("com.ixlerel.dev500880.app733542." + prefix + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            handle(managerIntent(manager, prefix, "LOAD"));
            // The prefix is the failure message, so a failure names the manager that broke.
            assertEquals(prefix, "ERROR_LOADING", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        }
        // A failed load must not leave this manager reporting that it is still busy.
        assertFalse(Audioplayer_1589185735_9614980794_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    /** The player holds the playlist as it was; each manager's expansion reaches it. */
    @Test
    public void theServiceHoldingAPlaylistGetsItsExpansion() {
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(shippedTracks());
        // Two managers take setLoadedPlaylist and two take setCurrentPlaylist. Each is handed the
        // service's own object, and assertSame checks that after EXPAND the manager and the
        // service still share one playlist.
        Audioplayer_1589185079_9580745d66_PlaylistManager.setLoadedPlaylist(player.getPlaylist());
        handle(managerIntent(Audioplayer_1589185079_9580745d66_PlaylistManager.class, "Audioplayer_1589185079_9580745d66", "EXPAND"));
        assertSame(Audioplayer_1589185079_9580745d66_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());

        player.setPlaylist(shippedTracks());
        Audioplayer_1589185735_9614980794_PlaylistManager.setCurrentPlaylist(player.getPlaylist());
        handle(managerIntent(Audioplayer_1589185735_9614980794_PlaylistManager.class, "Audioplayer_1589185735_9614980794", "EXPAND"));
        assertSame(Audioplayer_1589185735_9614980794_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());

        player.setPlaylist(shippedTracks());
        Audioplayer_1589186215_8446ecba4d_PlaylistManager.setCurrentPlaylist(player.getPlaylist());
        handle(managerIntent(Audioplayer_1589186215_8446ecba4d_PlaylistManager.class, "Audioplayer_1589186215_8446ecba4d", "EXPAND"));
        assertSame(Audioplayer_1589186215_8446ecba4d_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());

        player.setPlaylist(shippedTracks());
        Audioplayer_1589186652_89e99fd6e0_PlaylistManager.setLoadedPlaylist(player.getPlaylist());
        handle(managerIntent(Audioplayer_1589186652_89e99fd6e0_PlaylistManager.class, "Audioplayer_1589186652_89e99fd6e0", "EXPAND"));
        assertSame(Audioplayer_1589186652_89e99fd6e0_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
        // The service's playlist must now hold the expanded tracks, not just the same reference.
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E", "Tone G"), titles(player.getPlaylist()));
    }

    @Test
    public void aWebPlsIsExpandedWithItsEntriesResolvedAgainstItsUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Entries are listed as File2 before File1, and only entry 1 has a title. The expected
            // order follows the entry numbers, and entry 2 falls back to its URL as title. The
            // relative music/a.mp3 is resolved against .../lists/radio.pls to give
            // base/lists/music/a.mp3.
            byte[] body = "[playlist]\nFile2=http://radio.example/s?id=2\nFile1=music/a.mp3\nTitle1=First\nNumberOfEntries=2\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The type playlist marks this track as a list to fetch and expand in place.
            Playlist playlist = new Playlist.PlaylistExpander("Web/list", "Web").addTracks(new String[] {base + "/lists/radio.pls"},
                    new String[] {"Radio"}, new String[] {""}, new String[] {"playlist"}).build();
            assertEquals(Arrays.asList("First", "http://radio.example/s?id=2"), titles(playlist));
            assertEquals(base + "/lists/music/a.mp3", playlist.getUri(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savingWritesAFileThatLoadsBackAndNothingToSaveIsAnError() {
        String prefix = "com.ixlerel.dev500880.app733542.Audioplayer_1589186215_8446ecba4d.PlaylistManager.broadcast.";
        // Results arrive in test order: index 0 for the SAVE, 1 for the LOAD and 2 for the failing
        // SAVE.
        List<Intent> results = host.listen(prefix + "PLAYLIST_SAVED", prefix + "PLAYLIST_LOADED", prefix + "ERROR");
        Playlist playlist = shippedTracks();
        // Setting a repeat mode before saving lets the round trip show that it survives.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audioplayer_1589186215_8446ecba4d_PlaylistManager.setCurrentPlaylist(playlist);

        handle(managerIntent(Audioplayer_1589186215_8446ecba4d_PlaylistManager.class, "Audioplayer_1589186215_8446ecba4d", "SAVE"));
        // Clearing the current playlist ensures the one checked afterwards came from the file.
        Audioplayer_1589186215_8446ecba4d_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1589186215_8446ecba4d_PlaylistManager.createLoadIntent(host.app, FILE));

        assertEquals(prefix + "PLAYLIST_SAVED", results.get(0).getAction());
        assertEquals(prefix + "PLAYLIST_LOADED", results.get(1).getAction());
        Playlist loaded = Audioplayer_1589186215_8446ecba4d_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals("Author", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // With no current playlist a SAVE has nothing to write and must report ERROR_SAVING.
        Audioplayer_1589186215_8446ecba4d_PlaylistManager.setCurrentPlaylist(null);
        handle(managerIntent(Audioplayer_1589186215_8446ecba4d_PlaylistManager.class, "Audioplayer_1589186215_8446ecba4d", "SAVE"));
        assertEquals("ERROR_SAVING", results.get(2).getStringExtra(EXTRA + "STATUS"));
    }
}
