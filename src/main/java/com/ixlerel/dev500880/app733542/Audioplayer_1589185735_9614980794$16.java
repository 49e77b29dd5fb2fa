package com.ixlerel.dev500880.app733542;

/*
 * Callback receiving the fetched data of an audio item.
 */
final class Audioplayer_1589185735_9614980794$16 implements TrackDataLoader.Callback
{
    final Audioplayer_1589185735_9614980794 outer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1589185735_9614980794$16(
            final Audioplayer_1589185735_9614980794 activity,
            final AudioItem trackItem)
    {
        outer = activity;
        this.audioItem = trackItem;
    }

    @Override
    public final void onTrackData(TrackData data)
    {
        // Passes the fetched data and its item to access$3300.
        Audioplayer_1589185735_9614980794.access$3300(outer, audioItem, data);
    }

    @Override
    public final void onError(String trackUri, int errorType)
    {
        // Only error types -3 and -1 record the failed URI. Other errors are ignored.
        if (errorType == -3
                || errorType == -1)
        {
            outer.failedTrackUri = trackUri;
        }
    }
}
