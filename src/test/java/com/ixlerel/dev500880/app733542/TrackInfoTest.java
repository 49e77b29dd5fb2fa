/*
 * Tests the track-info dialog of Audioplayer_1589186652_89e99fd6e0 through Robolectric. Each test
 * opens the screen, selects a group-6 context item whose id is the track index, and polls the main
 * looper until a showing AlertDialog that is not a ProgressDialog appears, then reads its text
 * views. Stream tests save a one-track playlist file the screen loads, and point it at a local
 * HttpServer whose delay and status code they change between asks and whose request count they
 * compare. Dialog id 2 is the info dialog, which close() dismisses and removes so the next ask
 * builds it again.
 */
package com.ixlerel.dev500880.app733542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Counts every request the server receives, whatever its path; the stream test compares it
     * across a third ask to show no request was made.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes at once without waiting for open exchanges; server stays null in
            // tests that never start one.
            server.stop(0);
        }
    }

    /** A stream server on this machine: /ok/7.html answers, /slow waits, anything else is 404. */
    private String startServer() throws IOException {
        // Port 0 lets the system pick a free port, which the returned base URL carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            statusRequests.incrementAndGet();
            // Only /7.html yields a body, and the stream test's expected song and listener figures
            // come from it, so that is the path the screen asks for; the count above rises before
            // this check.
            if (exchange.getRequestURI().getPath().equals("/7.html") && exchange.getRequestHeaders().getFirst("Host") != null) {
                try {
                    // slowMillis holds the reply before any header is sent, which keeps the loader
                    // waiting in the cancel test.
                    Thread.sleep(slowMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The stream test expects 5 listeners, 4 unique, a peak of 10, a maximum of 100,
                // 128 kbps and the title Evening Song from these fields.
                byte[] body = "<html><body>5,1,10,100,4,128,Evening Song</body></html>".getBytes(StandardCharsets.UTF_8);
                // A 404 sends the same body, so the second ask tests how the screen treats the
                // status alone.
                exchange.sendResponseHeaders(statusCode, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Both are volatile because the server's handler thread reads them while the test thread
     * changes them.
     */
    private volatile int slowMillis;
    private volatile int statusCode = 200;

    /** Saves a playlist with a live stream, which the screen then loads as its own. */
    private void saveStreamPlaylist(String streamUrl) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1589186652_89e99fd6e0/playlist_3", "Radio");
        // Parallel one-element arrays give the track's URL, title, description and type.
        expander.addTracks(new String[] {streamUrl}, new String[] {"Live"}, new String[] {"A live stream"}, new String[] {"stream"});
        new Playlist.PlaylistFile(expander.build()).save(host.app, "Audioplayer_1589186652_89e99fd6e0_playlist.json");
    }

    private ActivityController<Audioplayer_1589186652_89e99fd6e0> open() {
        ActivityController<Audioplayer_1589186652_89e99fd6e0> screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup();
        host.settle();
        return screen;
    }

    private static void askTrackInfo(Audioplayer_1589186652_89e99fd6e0 screen, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Waits for the loader's thread and runs what it posts, until the info dialog shows. */
    private static AlertDialog awaitInfoDialog() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds; each idles the main looper so results the
        // loader posts get to run. ProgressDialog extends AlertDialog, hence its explicit
        // exclusion; null comes back on timeout, and the callers' field() then throws.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it; removing the closed one makes
     * the next show prepare it again, as a device does on every show.
     */
    private static void close(Audioplayer_1589186652_89e99fd6e0 screen, Dialog dialog) {
        dialog.dismiss();
        screen.removeDialog(2);
    }

    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anAssetTrackShowsItsInfoDialog() throws InterruptedException {
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();
        askTrackInfo(screen, 0);
        AlertDialog dialog = awaitInfoDialog();
        assertEquals("Tone A", field(dialog, R.id.title_text));
        assertEquals("A 440 Hz tone", field(dialog, R.id.description_text));
        // The artist row is hidden, not shown blank, for this asset track.
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aLiveStreamShowsItsServerStatusAndAFailingUrlIsNotAskedAgain() throws Exception {
        String base = startServer();
        saveStreamPlaylist(base + "/live");
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();
        askTrackInfo(screen, 0);
        AlertDialog dialog = awaitInfoDialog();
        // With status data, the title is the track title, a blank line, then the song the server
        // reports.
        assertEquals("Live\n\nEvening Song", field(dialog, R.id.title_text));
        String status = field(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online") && status.contains("Listeners: 5 (4 unique)")
                && status.contains("Peak listeners: 10") && status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));
        close(screen, dialog);

        statusCode = 404;
        // Clearing lastBadHtml first lets the later assertion prove that this 404 ask recorded the
        // stream URL.
        screen.lastBadHtml = null;
        askTrackInfo(screen, 0);
        dialog = awaitInfoDialog();
        assertEquals("Live", field(dialog, R.id.title_text));
        assertEquals(base + "/live", screen.lastBadHtml);
        close(screen, dialog);
        // The third ask makes no request: the count stays the same and the dialog shows the plain
        // title, since the URL is now known to fail.
        int asked = statusRequests.get();
        askTrackInfo(screen, 0);
        assertEquals("Live", field(awaitInfoDialog(), R.id.title_text));
        assertEquals(asked, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
        String base = startServer();
        // The one-second delay keeps the loader waiting at the server while its progress dialog is
        // cancelled.
        slowMillis = 1000;
        saveStreamPlaylist(base + "/live");
        Audioplayer_1589186652_89e99fd6e0 screen = open().get();
        askTrackInfo(screen, 0);
        // Right after asking, the latest dialog is the progress dialog; the cast fails if anything
        // else showed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.pendingLoader);
        // Sleeping past the server delay and idling again gives a late result the chance to show;
        // the latest dialog still being the cancelled progress dialog shows that none did.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void aScreenRestoredWhileItsPlaylistLoadsShowsThePendingAssetTracksInfo() throws InterruptedException {
        Bundle saved = new Bundle();
        // The saved GettingTrackInfo entry names the track whose lookup was under way when the
        // state was saved.
        saved.putParcelable("GettingTrackInfo", new AudioItem("Tone A", "tone_a.wav", "A 440 Hz tone", AudioItem.Type.AUDIO));
        Audioplayer_1589186652_89e99fd6e0 screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup(saved).get();
        // The framework shows the restored progress dialog again; the playlist comes later.
        screen.showDialog(3);
        assertEquals("Tone A", field(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void theInfoDialogSurvivesRecreation() throws Exception {
        String song = "http://127.0.0.1:9/song.mp3";
        // Robolectric's metadata retriever answers from the values added for this exact URL
        // string, so the song's artist, album and year come from here.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1589186652_89e99fd6e0/playlist_3", "Web");
        expander.addTracks(new String[] {song}, new String[] {"Song"}, new String[] {""}, new String[] {"audio"});
        new Playlist.PlaylistFile(expander.build()).save(host.app, "Audioplayer_1589186652_89e99fd6e0_playlist.json");
        ActivityController<Audioplayer_1589186652_89e99fd6e0> screen = open();
        askTrackInfo(screen.get(), 0);
        assertEquals("The Band", field(awaitInfoDialog(), R.id.artist_text));
        // recreate() destroys the screen and builds a new one from its saved state.
        screen.recreate();
        host.settle();

        // Robolectric's showDialog keeps its dialogs from the framework, which on a device saves a
        // showing managed dialog and, in the recreated screen, creates, prepares and shows it again:
        // the test does that part, so the recreated screen's own dialog shows what it read back.
        Audioplayer_1589186652_89e99fd6e0 recreated = screen.get();
        assertTrue(recreated.showingTrackInfo);
        recreated.showDialog(2);
        Dialog dialog = shadowOf(recreated).getDialogById(2);
        assertEquals(Arrays.asList("Song", "The Band", "First Album", "1999"), Arrays.asList(field(dialog, R.id.title_text),
                field(dialog, R.id.artist_text), field(dialog, R.id.album_text), field(dialog, R.id.year_text)));
    }
}
