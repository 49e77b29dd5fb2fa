/*
 * Subclasses pick how the MediaMetadataRetriever gets its data source and call readTags from
 * doInBackground. readTags extracts four tags, always releases the retriever, and then calls the
 * listener on the same worker thread unless the task was cancelled.
 */
package com.ixlerel.dev500880.app733542;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Loads a track's tags off the UI thread and hands them to its listener from that thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    protected final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the tags from the source the consumer sets and reports them unless cancelled; a source
     * that cannot be read reports no tags.
     */
    protected final void readTags(Consumer<MediaMetadataRetriever> source) {
        // Every tag starts as null, and a tag the file lacks stays null, since extractMetadata
        // returns null for absent keys.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String title = null;
        String album = null;
        String artist = null;
        String year = null;
        try {
            // The consumer must set the data source before any extraction; a source that fails
            // here throws a RuntimeException and leaves all four tags null.
            source.accept(retriever);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // release is declared to throw IOException, so it gets its own catch; the retriever is
            // released on both the success and failure paths.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null listener is allowed and simply receives nothing, as StreamMetadataTask uses it.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoLoaded(title, album, artist, year);
        }
    }
}
