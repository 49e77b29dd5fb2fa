/*
 * Synchronized, insertion-ordered table of per-URI download records. The setters create a record
 * on first use through obtain(). Once the size exceeds capacity, obtain() evicts from the oldest
 * end and deletes the evicted record's file if it was downloaded. Lookups never return null, using
 * CacheItem.empty() for unknown URIs. A record's file path is the recorded one, or else a
 * hash-prefixed name under the external AudioCache folder. The map is saved to an app-private file
 * through a .part file that is then renamed, and it is read back from that file.
 */
package com.ixlerel.dev500880.app733542;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one screen, by track URL, in the order they were added. Past its capacity the
 * oldest item is dropped and its downloaded file deleted. It is saved to and loaded from a file in
 * the app's files folder.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fileName, String filePath, boolean succeeded);
    }

    /** The map a service holds before it makes its own. */
    static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    /**
     * Written first in the save file; loadFromFile rejects any other value with an IOException.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Told of each downloaded file that eviction removes, with the record's URI as first argument
     * and whether the delete succeeded; may be null.
     */
    public DeleteCallback deleteListener;
    public StatusListener statusListener;

    private final int capacity;
    /**
     * Kept in insertion order, so the first key is always the oldest record; setting an existing
     * URI again does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The folder of the downloaded files, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/AudioCache").getAbsolutePath();
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        // Unknown or null URIs get CacheItem.empty(), so callers can read the fields without a
        // null check.
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adding a record can push the map over capacity and evict the oldest. With capacity 0 that is
     * this new record, which is then returned but no longer held.
     */
    private synchronized CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            evict();
        }
        return item;
    }

    /**
     * Runs only inside synchronized callers. Example: with capacity 2, adding A, B and C in that
     * order removes A, and deletes A's file only if A.downloaded is set.
     */
    private void evict() {
        while (items.size() > capacity) {
            CacheItem eldest = items.remove(items.keySet().iterator().next());
            if (eldest.downloaded) {
                // The path comes from the evicted record itself, so a recorded filePath takes
                // precedence over the default name.
                File file = new File(getFilePath(eldest));
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.uri, file.getPath(), deleted);
                }
            }
        }
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    /** The name of the item's file: the last part of its URL, after a hash that keeps names apart. */
    public String getName(String uri) {
        // Any query or fragment is dropped before the base name is taken, so two URLs that differ
        // only there get the same base name but different hash prefixes.
        String name = AudioCacheService.baseName(uri == null ? "" : uri.replaceAll("[?#].*$", ""));
        // The hex hashCode of the full URI keeps names apart when base names collide, for example
        // two "track.mp3" files from different hosts.
        return Integer.toHexString(uri == null ? 0 : uri.hashCode()) + "_" + name;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a throwaway record, so its default path is computed without adding
        // it to the map.
        return getFilePath(item != null ? item : new CacheItem(uri));
    }

    private String getFilePath(CacheItem item) {
        // An empty recorded path counts as unset, which matters because saveToFile writes "" for a
        // null path and loadFromFile reads that back.
        return item.filePath != null && item.filePath.length() > 0 ? item.filePath
                : new File(getDirectory(), getName(item.uri)).getAbsolutePath();
    }

    public String getTempPath(String uri) {
        // Derived from the final file path with a ".part" suffix.
        return getFilePath(uri) + ".part";
    }

    public void setTempPath(String uri, String path) {
        obtain(uri).tempPath = path;
    }

    /** Records the path of the item's downloaded file. */
    public void setPath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    public void setFlag(String uri, boolean downloaded) {
        // A null URI is ignored instead of creating a record; setValue and setState do the same.
        if (uri != null) {
            obtain(uri).downloaded = downloaded;
        }
    }

    public void setValue(String uri, int value) {
        if (uri != null) {
            obtain(uri).value = value;
        }
    }

    public void setValueWithState(String uri, int value, CacheItem.DownloadState state) {
        setValue(uri, value);
        setState(uri, state);
    }

    public CacheItem.DownloadState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.DownloadState state) {
        if (uri == null || state == null) {
            return;
        }
        // The state is stored and the listener is called on every non-null set, even when the
        // state is unchanged, and the listener runs outside the map's lock.
        obtain(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    /** Takes the other map's items that this one lacks or has not downloaded. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Copies the other map's records under its own lock, so that lock is held only during the
        // copy. The records themselves are shared, so both maps then hold the same objects.
        for (CacheItem item : other.snapshot()) {
            CacheItem mine = items.get(item.uri);
            // Example: if this map has the URI undownloaded and the other has it downloaded, the
            // other's record replaces it. A record already downloaded here is never replaced.
            if (mine == null || (!mine.downloaded && item.downloaded)) {
                items.put(item.uri, item);
            }
        }
        // Merging can exceed capacity, so the oldest records are evicted afterwards.
        evict();
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    /** Writes the map; a cancelled save leaves the previous file as it was. */
    public void saveToFile(Context context, String fileName, CancelableTask task) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File part = new File(file.getPath() + ".part");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(part))) {
            // Writes a snapshot, so other threads can keep changing the map during the write.
            List<CacheItem> list = snapshot();
            out.writeInt(FILE_VERSION);
            // The count is written before the loop. A cancelled save therefore leaves a .part file
            // whose count exceeds its records, and that file is deleted below, never renamed.
            out.writeInt(list.size());
            for (CacheItem item : list) {
                if (task.isCancelled()) {
                    break;
                }
                out.writeUTF(item.uri);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filePath == null ? "" : item.filePath);
                out.writeUTF(item.state.name());
                out.writeInt(item.value);
            }
        }
        // The file is renamed into place only when the save was not cancelled. A failed rename
        // deletes the .part file and throws, while a cancelled save deletes it without an error.
        if (task.isCancelled() || !part.renameTo(file)) {
            part.delete();
            if (!task.isCancelled()) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /** Reads the map; FileNotFoundException when there is no file. */
    public void loadFromFile(Context context, String fileName, CancelableTask task) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The explicit check lets AudioCacheLoader tell a missing file (FILE_NOT_FOUND) from other
        // read errors.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file " + file);
            }
            int count = in.readInt();
            // Records are added one at a time, so a cancelled load keeps those read so far. No
            // eviction runs here, so a loaded map can hold more than its capacity.
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filePath = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown state name, which
                // AudioCacheLoader reports as ERROR.
                item.state = CacheItem.DownloadState.valueOf(in.readUTF());
                item.value = in.readInt();
                synchronized (this) {
                    // A loaded record replaces any existing record with the same URI.
                    items.put(item.uri, item);
                }
            }
        }
    }
}
