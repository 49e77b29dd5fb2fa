/*
 * Background task that points the tag reader at the asset's byte range and closes the descriptor
 * afterwards. An IOException is only printed, and the task still returns null.
 */
package com.ixlerel.dev500880.app733542;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        try (AssetFileDescriptor file = files[0]) {
            // The offset and length are needed because an asset descriptor usually spans the whole
            // package file, of which the track is one slice.
            readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
