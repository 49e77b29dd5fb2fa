/*
 * Handles one request at a time on the IntentService worker thread. It checks the intent's extras
 * and writes the track into MediaStore through addToMediaStore, which uses copy to stream the
 * bytes. It then makes the new entry the default for the requested type. Every outcome ends in
 * exactly one local broadcast, success or error, and both carry the type.
 */
package com.ixlerel.dev500880.app733542;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RingtoneManager's types 1, 2
 * and 4): copies its audio to shared storage, adds the copy to MediaStore and sets it as the
 * default of that type. A copy that fails leaves no entry behind.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The intent extras below are read in onHandleIntent, and the broadcast actions name its two
     * outcomes.
     */
    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev500880.app733542.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev500880.app733542.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev500880.app733542.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev500880.app733542.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app733542.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to 0, which matches none of the three accepted types, so the
        // request becomes an error broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        Intent result;
        try {
            // Invalid input is raised as an IOException so that it takes the same catch path, and
            // the same error broadcast, as a failed copy.
            if (item == null || (type != RingtoneManager.TYPE_RINGTONE && type != RingtoneManager.TYPE_NOTIFICATION
                    && type != RingtoneManager.TYPE_ALARM)) {
                throw new IOException("Nothing to set");
            }
            // The default is only set after the entry exists and its audio is fully written, so it
            // never points at an unfinished copy.
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_RINGTONE_TYPE, type);
        }
        // Both broadcasts carry the default category and the requested type, so a receiver can
        // tell which default succeeded or failed.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the track's audio, from the asset folder or the web, to MediaStore in the shared folder
     * of its type: written through MediaStore from Android 10 on, as a file before.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Any type that is not a ringtone or a notification falls through to the alarms folder;
        // onHandleIntent has already rejected every other value.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // The display name comes from the track URI's path, so a web URL and an asset name give a
        // name in the same way.
        String name = AudioCacheService.baseName(Uri.parse(item.uri).getPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The MIME type is derived from that name's extension; see mimeType.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Exactly one of the three type flags is true, and IS_MUSIC is false, so the sound is
        // listed only under the chosen kind.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        // From Android 10 the entry is created first and its bytes are written through the
        // resolver. Before that, the file is written first and then registered by path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // If the copy fails, the row inserted just above is deleted, so no entry is left
            // pointing at partial audio. The exception is rethrown to reach the error broadcast.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        } else {
            // The shared public folder for the type is created if it is missing. A folder that can
            // neither be found nor created stops the request before anything is written.
            File target = Environment.getExternalStoragePublicDirectory(directory);
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            File file = new File(target, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(item, folder, out);
            }
            // DATA gives MediaStore the absolute path of the file just written, and the insert URI
            // is chosen for that path's volume.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
        }
        return uri;
    }

    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // Web tracks are read from their URL. Asset tracks are looked up under the folder when one
        // is given, e.g. folder "tones" and uri "bell.mp3" open "tones/bell.mp3".
        try (InputStream in = item.isWebUrl() ? new URL(item.uri).openStream()
                : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Matches the extension case-insensitively, so "Bell.OGG" gives "audio/ogg"; every name that
     * is not .wav or .ogg is treated as MPEG audio.
     */
    private static String mimeType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".wav") ? "audio/x-wav" : lower.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
    }
}
