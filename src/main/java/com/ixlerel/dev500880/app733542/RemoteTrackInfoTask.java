/*
 * Reads tags from a network URL; the only step it adds to TrackInfoTask is setting the retriever's
 * data source.
 */
package com.ixlerel.dev500880.app733542;

import java.util.HashMap;

/**
 * Reads the tags of a web file from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... urls) {
        // Only the first argument is used, and the empty header map selects the URL form of
        // setDataSource.
        readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
        return null;
    }
}
