/*
 * Exercises setting a track of the Audioplayer_1589186652_89e99fd6e0 screen as ringtone,
 * notification or alarm sound through its context menu and SetRingtoneService. Before each test,
 * setup mounts storage, allows write-settings and storage permission, opens the screen and settles
 * it, so each refusal test withdraws only one condition. choose picks a menu group and index. The
 * tests show that group 1 is ringtone, group 2 notification and group 3 alarm, while the index
 * picks the track. Other tests cover a failed download, a parcel round trip of AudioItem and the
 * permission prompts, which run in turn.
 */
package com.ixlerel.dev500880.app733542;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.os.Process;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    /**
     * Tests that save their own playlist first replace this with a freshly launched screen.
     */
    private Audioplayer_1589186652_89e99fd6e0 screen;

    @Before
    public void grantAndOpen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup().get();
        host.settle();
    }

    /** The grant a user gives on the system's modify-settings screen. */
    private void canWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this uid and package; MODE_ERRORED plays the denied
        // grant.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * The item id is the track index and the group the sound kind; settling lets the started
     * service finish and broadcast.
     */
    private void choose(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws IOException {
        List<Intent> results = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        choose(2, 0);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
        // The notification uri must now open to the same bytes as the asset tone_a.wav, and the
        // alarm sound must stay unset.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound);
             InputStream asset = host.app.getAssets().open("Audioplayer_1589186652_89e99fd6e0/tone_a.wav")) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackWhoseServerFailsIsReportedAndLeavesNoEntry() throws IOException {
        // The server has no handler, so downloading the track from it fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1589186652_89e99fd6e0/playlist_3", "Web");
            expander.addTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3"},
                    new String[] {"Gone"}, new String[] {""}, new String[] {"audio"});
            // Saving under the screen's file name makes the new screen load this one-track web
            // playlist.
            new Playlist.PlaylistFile(expander.build()).save(host.app, "Audioplayer_1589186652_89e99fd6e0_playlist.json");
            screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup().get();
            host.settle();
            List<Intent> results = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
            choose(2, 0);
            assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0).getAction());
        } finally {
            server.stop(0);
        }
        // After the failure no notification sound is set. The single media row that was inserted
        // was also deleted: the deleted uri, stripped of its id, equals the insert's uri.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        ShadowContentResolver media = shadowOf(host.app.getContentResolver());
        assertEquals(1, media.getInsertStatements().size());
        assertEquals(1, media.getDeletedUris().size());
        assertEquals(media.getInsertStatements().get(0).getUri(), ContentUris.removeId(media.getDeletedUris().get(0)));
    }

    @Test
    public void theTrackReachesTheServiceWholeThroughAParcel() {
        AudioItem item = new AudioItem("Song", "http://127.0.0.1:9/song.mp3", "About it", AudioItem.Type.STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        // The position is rewound to 0 after writing so the creator reads from the start. All
        // seven fields, including the type name, must come back equal.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("Song", "http://127.0.0.1:9/song.mp3", "Artist", "Album", "1999", "About it", "STREAM"),
                Arrays.asList(copy.title, copy.uri, copy.artist, copy.album, copy.year, copy.description, copy.type.name()));
    }

    @Test
    public void theCasesTheScreenRefuseShowTheirMessages() {
        // Index 9 is past the four tracks. The later steps withdraw the phone radio for a ringtone
        // and the storage for an alarm, and in none of these cases may a service start.
        choose(1, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("This device has no phone radio for a ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals("No external storage: unable to set alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1589186652_89e99fd6e0/playlist_3", "Radio");
        // A track of type stream must be refused as a notification sound before any service
        // starts.
        expander.addTracks(new String[] {"http://127.0.0.1:9/live"}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"});
        new Playlist.PlaylistFile(expander.build()).save(host.app, "Audioplayer_1589186652_89e99fd6e0_playlist.json");
        screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup().get();
        host.settle();
        choose(2, 0);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlaylistNothingIsSet() {
        // No settle after launch, so the item is chosen before the screen has a playlist.
        screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup().get();
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(2);
        screen.onContextItemSelected(item);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePermissionStepsRunInTurn() {
        // Both grants are withdrawn. The alarm choice first asks in a dialog, then opens the
        // modify-settings screen, and only on its result requests storage permission with request
        // code 3. A denial (-1, PERMISSION_DENIED) then starts no service.
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(3, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        screen.onRequestPermissionsResult(3, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        assertNull(shadowOf(host.app).getNextStartedService());

        // A screen asks for one set of permissions at a time: a new one asks again.
        screen = Robolectric.buildActivity(Audioplayer_1589186652_89e99fd6e0.class).setup().get();
        host.settle();
        choose(3, 1);
        // A grant (0, PERMISSION_GRANTED) starts the service with type 4,
        // RingtoneManager.TYPE_ALARM, and the track at index 1, Tone C.
        screen.onRequestPermissionsResult(3, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(4, start.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Tone C", ((AudioItem) start.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
    }
}
