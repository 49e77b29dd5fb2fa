package com.ixlerel.dev500880.app733542;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The cache file of the audio screen; tests look for it on disk and in the service's registry.
     */
    private static final String SCREEN_CACHE = "Audioplayer_1589186652_89e99fd6e0_cache.dat";
    /**
     * Filled in startServer; every served URL returns these bytes, so any downloaded file can be
     * compared against them.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * JUnit builds a new test instance per test, so each test gets a new Host, and with it cleared
     * static state.
     */
    private final Host host = new Host();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Code that checks the external storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < SONG.length; i++) {
            // The cast wraps, so the bytes repeat 0 to 255 (index 256 is 0 again).
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The type follows the path suffix: "/page.html" is sent as text/html, which the
            // refused-MIME test relies on.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            // The fixed length tells the client the whole body is 20000 bytes.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Twenty writes of 1000 bytes; with slowMillis at 100 the body takes about two
                // seconds, long enough for a cancel to arrive mid-download.
                for (int i = 0; i < SONG.length; i += 1000) {
                    out.write(SONG, i, 1000);
                    out.flush();
                    Thread.sleep(slowMillis);
                }
            } catch (InterruptedException | IOException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Track URLs are built from this base, and the cache keys are these full URLs.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Volatile because the server's handler threads read it while the test thread changes it; 0
     * means no delay.
     */
    private volatile int slowMillis;

    @After
    public void stopServer() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    /** The screen's playlist: two web files of this machine's server. */
    private ActivityController<Audioplayer_1589186652_89e99fd6e0> openWithWebTracks() throws IOException {
        // The playlist id and file name are the screen's own, and the file is saved before the
        // activity is built, so the screen loads these two tracks: index 0 is the song, index 1
        // the page.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1589186652_89e99fd6e0/playlist_3", "Web");
        expander.addTracks(new String[] {base + "/song.mp3", base + "/page.html"}, new String[] {"Song", "Page"},
                new String[] {"", ""}, new String[] {"audio", "audio"});
        // settle then runs the services the screen started while it was set up.
        new Playlist.PlaylistFile(expander.build()).save(host.app, "Audioplayer_1589186652_89e99fd6e0_playlist.json");
        ActivityController<Audioplayer_1589186652_89e99fd6e0> screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup();
        host.settle();
        return screen;
    }

    /**
     * The test reads the group ids as the actions on offer: 12 downloads a track, 19 deletes the
     * download, and 11 downloads and plays.
     */
    private static List<Integer> menuGroups(Audioplayer_1589186652_89e99fd6e0 screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(Audioplayer_1589186652_89e99fd6e0 screen, int group, int index) {
        // As these tests use it, the item id carries the track index and the group id carries the
        // action.
        MenuItem item = new RoboMenuItem(index).setTitle("");
        ((RoboMenuItem) item).setGroupId(group);
        screen.onContextItemSelected(item);
        // The choice only starts services; settle runs them to the end.
        host.settle();
    }

    private AudioCacheService cache() {
        // Host keeps one instance per class, so every call returns the same service.
        return host.service(AudioCacheService.class);
    }

    /** Runs what background tasks post until the condition holds, for five seconds at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 tries 50 ms apart make five seconds; on timeout it returns quietly and the
        // assertions that follow report the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadWritesTheFileAndMarksTheItem() throws Exception {
        Audioplayer_1589186652_89e99fd6e0 screen = openWithWebTracks().get();
        // A web track that has not been downloaded offers the download action.
        assertTrue(menuGroups(screen, 0).contains(12));
        choose(screen, 12, 0);

        String song = base + "/song.mp3";
        CacheItem item = cache().getCacheItem(song);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
        File file = new File(cache().getItemPath(song));
        // The file is stored directly in the cache directory the service reports.
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, java.nio.file.Files.readAllBytes(file.toPath()));
        // Once downloaded, the track offers the delete action.
        assertTrue(menuGroups(screen, 0).contains(19));

        choose(screen, 19, 0);
        // The deletion finishes after the choice returns, so the test polls until both the file
        // and the flag are gone.
        await(() -> !file.exists() && !cache().getCacheItem(song).downloaded);
        assertFalse(file.exists());
        assertFalse(cache().getCacheItem(song).downloaded);
    }

    @Test
    public void aDownloadedTrackStaysDownloadedWhenTheScreenComesBack() throws Exception {
        // The sync that runs when the cache connects finishes before the screen goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<Audioplayer_1589186652_89e99fd6e0> screen = openWithWebTracks();
        choose(screen.get(), 12, 0);
        // A full stop and restart of the screen reconnects to the cache, which runs the sync
        // again.
        screen.pause().stop().restart().start().resume();
        host.settle();

        assertTrue(menuGroups(screen.get(), 0).contains(19));
        AudioService player = host.service(AudioService.class);
        // With the downloaded copy in place, playback starts from the local file instead of
        // streaming.
        player.onStartCommand(new Intent(player.getPlayAction()), 0, 1);
        host.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopy() throws Exception {
        Audioplayer_1589186652_89e99fd6e0 screen = openWithWebTracks().get();
        // Download and play: the item keeps its web URI while the player reads the local copy.
        choose(screen, 11, 0);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(base + "/song.mp3", player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void aRefusedMimeTypeLeavesNoFile() throws Exception {
        Audioplayer_1589186652_89e99fd6e0 screen = openWithWebTracks().get();
        // Track 1 is the page, served as text/html, so the download ends in ERROR and leaves no
        // file behind.
        choose(screen, 12, 1);
        String page = base + "/page.html";
        assertEquals(CacheItem.DownloadState.ERROR, cache().getCacheItem(page).state);
        assertFalse(new File(cache().getItemPath(page)).exists());
    }

    @Test
    public void cancellingStopsTheDownloadAndLeavesNoFileWhileTheQueuedOneRuns() throws Exception {
        // The slow server keeps the first download running when the cancel arrives.
        slowMillis = 100;
        String song = base + "/song.mp3";
        File target = new File(host.app.getCacheDir(), "song.mp3");
        File next = new File(host.app.getCacheDir(), "next.mp3");
        // Receivers are registered before the downloader starts so no broadcast is missed.
        List<Intent> cancelled = host.listen("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.CANCELLED");
        List<Intent> downloaded = host.listen("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.DOWNLOADED");
        List<Intent> downloading = host.listen("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.DOWNLOADING");
        // Only created; onStartCommand puts each request on the IntentService's worker queue,
        // which handles the second once the first ends.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // The downloads run on the service's worker thread while the cancel arrives on the main one.
        downloader.get().onStartCommand(new Intent(host.app, FileDownloader.class).putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", song)
                .putExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH", target.getPath()), 0, 1);
        downloader.get().onStartCommand(new Intent(host.app, FileDownloader.class).putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", base + "/next.mp3")
                .putExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH", next.getPath()), 0, 2);
        // The first DOWNLOADING broadcast means the song is part way through its body.
        await(() -> !downloading.isEmpty());
        // The cancel names the song's URI and goes straight to onStartCommand, so it is handled on
        // the test thread while the worker is still downloading.
        downloader.get().onStartCommand(new Intent("com.ixlerel.dev500880.app733542.FileDownloader.action.CANCEL")
                .putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", song), 0, 3);
        // The server speeds up again so the queued next.mp3 finishes quickly.
        slowMillis = 0;
        // The host's part: a service that stops itself is destroyed.
        if (shadowOf(downloader.get()).isStoppedBySelf()) {
            downloader.destroy();
        }
        // Waits for the second download to report completion.
        await(() -> !downloaded.isEmpty());
        assertFalse(target.exists());
        // Neither the cancelled target nor its .part file remains.
        assertFalse(new File(target.getPath() + ".part").exists());
        assertFalse(cancelled.isEmpty());
        // The first DOWNLOADED names next.mp3, so the cancelled song never reported completion.
        assertEquals(base + "/next.mp3", downloaded.get(0).getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI"));
        assertArrayEquals(SONG, java.nio.file.Files.readAllBytes(next.toPath()));
    }

    @Test
    public void requestsWithoutExtrasAreAnsweredWithoutACrash() {
        // Each of the four requests below lacks its extras and is expected to get exactly one of
        // these answers.
        List<Intent> answers = host.listen("com.ixlerel.dev500880.app733542.AudioCacheSaver.broadcast.ERROR",
                "com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.ERROR", "com.ixlerel.dev500880.app733542.FileDownloader.broadcast.CANCELLED",
                "com.ixlerel.dev500880.app733542.FileDownloader.broadcast.ERROR");
        host.run(new Intent("com.ixlerel.dev500880.app733542.AudioCacheSaver.action.CANCEL", null, host.app, AudioCacheSaver.class));
        host.run(new Intent(host.app, FileDownloader.class));
        host.run(new Intent("com.ixlerel.dev500880.app733542.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class));
        // A cancel with no URI is sent straight to onStartCommand, as a cancel would arrive at a
        // running downloader.
        Robolectric.buildIntentService(FileDownloader.class).create().get()
                .onStartCommand(new Intent("com.ixlerel.dev500880.app733542.FileDownloader.action.CANCEL"), 0, 1);
        // Local broadcasts are posted to the main looper, so it is idled before the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, answers.size());
    }

    @Test
    public void aCancelDuringTheUpdatersSaveIsReportedAsCancelled() throws Exception {
        // The save writes to a pipe, so it waits there until the test reads it, after the cancel.
        File part = new File(host.app.getFileStreamPath("other_cache.dat").getPath() + ".part");
        // mkfifo must exist on the test machine and exit with 0; opening a named pipe for writing
        // blocks until a reader opens it.
        part.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", part.getPath()).start().waitFor());
        List<Intent> cancelled = host.listen("com.ixlerel.dev500880.app733542.AudioCacheUpdater.broadcast.CANCELLED");
        IntentServiceController<AudioCacheUpdater> updater = Robolectric.buildIntentService(AudioCacheUpdater.class).create();
        Intent update = new Intent("com.ixlerel.dev500880.app733542.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra("com.ixlerel.dev500880.app733542.extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra("com.ixlerel.dev500880.app733542.extra.KEY", base + "/other.mp3")
                .putExtra("com.ixlerel.dev500880.app733542.extra.PATH", "/other.mp3");
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The handler runs on its own thread because it blocks on the pipe, and any throwable is
        // kept for the assertion below.
        Thread worker = new Thread(() -> {
            try {
                updater.get().onHandleIntent(update);
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        worker.start();
        // Polls the worker's stack until a method whose name starts with "open" is active, which
        // shows the save is blocked on the pipe before the cancel is sent.
        while (Arrays.stream(worker.getStackTrace()).noneMatch(frame -> frame.getMethodName().startsWith("open"))) {
            Thread.sleep(10);
        }
        // The cancel arrives while the save is blocked, and the service is expected to stop
        // itself.
        updater.get().onStartCommand(new Intent("com.ixlerel.dev500880.app733542.AudioCacheUpdater.action.CANCEL"), 0, 2);
        assertTrue(shadowOf(updater.get()).isStoppedBySelf());
        updater.destroy();
        // Opening the read end unblocks the writer, and reading to end of file lets the save run
        // to its close.
        try (java.io.FileInputStream in = new java.io.FileInputStream(part)) {
            while (in.read(new byte[512]) >= 0) {
                continue;
            }
        }
        // Bounded so a stuck worker cannot hang the test run.
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, failure.get());
        assertEquals(1, cancelled.size());
        // The cancelled save leaves no cache file under the final name.
        assertFalse(host.app.getFileStreamPath("other_cache.dat").exists());
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgainUnlessForced() throws Exception {
        Audioplayer_1589186652_89e99fd6e0 screen = openWithWebTracks().get();
        choose(screen, 12, 0);
        String song = base + "/song.mp3";
        File file = new File(cache().getItemPath(song));
        // The downloaded file is replaced with three bytes so a second download would show in its
        // length.
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});

        // Without force the call is accepted but the cached track is not fetched again, while an
        // empty URI is rejected with false.
        assertTrue(cache().startDownload(song, false, false, null));
        assertFalse(cache().startDownload("", false, false, null));
        host.settle();
        // With no download left to do, the service leaves the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(3, file.length());

        // Forcing fetches the song again and restores all 20000 bytes.
        assertTrue(cache().startDownload(song, true, false, null));
        host.settle();
        assertArrayEquals(SONG, java.nio.file.Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void theFirstNamedCacheKeepsTheEntriesMadeBeforeIt() {
        // The value is set before any cache is named, and choosing the first named cache keeps it.
        cache().setItemValue(base + "/early.mp3", 1234);
        cache().setActiveCache(SCREEN_CACHE);
        host.settle();
        assertEquals(1234, cache().getCacheItem(base + "/early.mp3").value);
    }

    @Test
    public void theCacheIsSavedAndLoadsBackAfterARestart() throws Exception {
        Audioplayer_1589186652_89e99fd6e0 screen = openWithWebTracks().get();
        choose(screen, 12, 0);
        host.settle();
        // The service is removed from Host's map and destroyed directly, which writes the screen's
        // cache file.
        host.services.remove(AudioCacheService.class).onDestroy();
        host.settle();
        assertTrue(host.app.getFileStreamPath(SCREEN_CACHE).exists());

        AudioCacheService.registerCache(SCREEN_CACHE, null);
        // The class is no longer in Host's map, so this builds a new service instance.
        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.setActiveCache(SCREEN_CACHE);
        host.settle();
        assertTrue(restarted.getCacheItem(base + "/song.mp3").downloaded);
    }

    @Test
    public void theUpdaterMarksADownloadInACacheThatIsNotCurrent() throws Exception {
        File file = new File(host.app.getCacheDir(), "other.mp3");
        // Host.run builds the updater, handles the intent and destroys it, writing to a cache file
        // that is not the active one.
        host.run(new Intent("com.ixlerel.dev500880.app733542.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra("com.ixlerel.dev500880.app733542.extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra("com.ixlerel.dev500880.app733542.extra.KEY", base + "/other.mp3")
                .putExtra("com.ixlerel.dev500880.app733542.extra.PATH", file.getPath()));
        AudioCacheMap other = new AudioCacheMap();
        // A cancellation token that is never cancelled lets the load run to the end.
        other.loadFromFile(host.app, "other_cache.dat", new CancellationToken());
        assertTrue(other.isCached(base + "/other.mp3"));
        assertEquals(file.getPath(), other.getFilePath(base + "/other.mp3"));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, other.getState(base + "/other.mp3"));
    }

    @Test
    public void theSharedCacheFileIsMergedIntoTheScreensCacheAndDeleted() throws Exception {
        AudioCacheMap shared = new AudioCacheMap();
        shared.setValue(base + "/old.mp3", 1234);
        // The shared file is written before the screen opens, so it exists when the cache
        // connects.
        shared.saveToFile(host.app, "audio_cache.dat", new CancellationToken());

        openWithWebTracks();

        // The screen's cache has taken the shared entry, the shared file is deleted, and the
        // registry lists the key under the screen's cache name.
        assertEquals(1234, cache().getCacheItem(base + "/old.mp3").value);
        assertFalse(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(AudioCacheService.getRegisteredCache(SCREEN_CACHE).contains(base + "/old.mp3"));
    }

    @Test
    public void syncClearsADownloadWhoseFileIsGone() throws Exception {
        AudioCacheMap saved = new AudioCacheMap();
        String song = base + "/song.mp3";
        // The saved entry claims a download at a path where no file was ever written.
        saved.setPath(song, new File(host.app.getCacheDir(), "gone.mp3").getPath());
        saved.setFlag(song, true);
        saved.saveToFile(host.app, SCREEN_CACHE, new CancellationToken());
        ActivityController<Audioplayer_1589186652_89e99fd6e0> screen = openWithWebTracks();
        // The sync that runs when the cache connects may come before the saved cache has loaded;
        // the one after a restart sees it.
        screen.pause().stop().restart().start().resume();
        host.settle();
        // The clearing happens after the restart returns, so the test polls for it.
        await(() -> !cache().getCacheItem(song).downloaded);
        assertFalse(cache().getCacheItem(song).downloaded);
    }
}
