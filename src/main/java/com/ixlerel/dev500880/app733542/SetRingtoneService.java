package com.ixlerel.dev500880.app733542;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * default of that type.
 */
public class SetRingtoneService extends IntentService {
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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        Intent result;
        try {
            if (item == null || (type != RingtoneManager.TYPE_RINGTONE && type != RingtoneManager.TYPE_NOTIFICATION
                    && type != RingtoneManager.TYPE_ALARM)) {
                throw new IOException("Nothing to set");
            }
            File copy = copyToSharedStorage(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(copy.getName()));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_RINGTONE_TYPE, type);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's audio, from the asset folder or the web, in the shared folder of its type. */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        File target = Environment.getExternalStoragePublicDirectory(directory);
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        File copy = new File(target, AudioCacheService.baseName(Uri.parse(item.uri).getPath()));
        try (InputStream in = item.isWebUrl() ? new URL(item.uri).openStream()
                : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
        return copy;
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".wav") ? "audio/x-wav" : lower.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
    }
}
