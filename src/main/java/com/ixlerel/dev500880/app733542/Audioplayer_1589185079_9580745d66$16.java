package com.ixlerel.dev500880.app733542;

/**
 * Receives the resolved track and playback errors
 */
final class Audioplayer_1589185079_9580745d66$16 implements MetadataLoader.FetchListener {
    final Audioplayer_1589185079_9580745d66 outer;
    final AudioItem item;

    Audioplayer_1589185079_9580745d66$16(Audioplayer_1589185079_9580745d66 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(FetchResult fetchResult){
        // Hands the fetched result on together with the item it was requested for.
        Audioplayer_1589185079_9580745d66.access$3300(this.outer, this.item, fetchResult);
    }

    @Override
    public final void onAudioError(String url, int error){
        switch (error){
            // Only codes -3 and -1 record the url; any other code is ignored here.
            case -3:
            case -1:
                // Remember the url that failed
                this.outer.lastErrorUrl = url;
                break;
        }
    }
}
