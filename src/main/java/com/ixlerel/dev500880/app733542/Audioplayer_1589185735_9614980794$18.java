package com.ixlerel.dev500880.app733542;

/*
 * Shows the track dialog without details for an audio item.
 */
final class Audioplayer_1589185735_9614980794$18 implements Runnable
{
    final Audioplayer_1589185735_9614980794 outer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1589185735_9614980794$18(
            final Audioplayer_1589185735_9614980794 activity,
            final AudioItem trackItem)
    {
        outer = activity;
        this.audioItem = trackItem;
    }

    /**
     * Fills the same fields as the details callback without details. access$5500 runs here before
     * the fields are set, not after.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Audioplayer_1589185735_9614980794.access$5300(outer);
        Audioplayer_1589185735_9614980794.access$5500(outer);

        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackDuration = "";
        outer.trackSummary = "";
        outer.trackUri = audioItem.uri;

        Audioplayer_1589185735_9614980794.access$5100(outer);

        outer.detailsLoaded = true;

        outer.showDialog(2);
    }
}
