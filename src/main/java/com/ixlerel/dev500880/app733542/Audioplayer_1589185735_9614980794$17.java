package com.ixlerel.dev500880.app733542;

/*
 * Callback receiving the details of an audio item.
 */
final class Audioplayer_1589185735_9614980794$17 implements TrackDetailsCallback
{
    final Audioplayer_1589185735_9614980794 outer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1589185735_9614980794$17(
            final Audioplayer_1589185735_9614980794 activity,
            final AudioItem trackItem)
    {
        outer = activity;
        this.audioItem = trackItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);

        Audioplayer_1589185735_9614980794.access$5300(outer);
        outer.trackTitle = audioItem.title;

        // Missing details become empty strings, so the dialog shows no values left over from an
        // earlier track.
        if (details != null)
        {
            outer.trackArtist = details.artist;
            outer.trackAlbum = details.album;
            outer.trackDuration = details.duration;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackDuration = "";
        }

        // The summary is always cleared, even when details are present.
        outer.trackSummary = "";
        outer.trackUri = audioItem.uri;

        Audioplayer_1589185735_9614980794.access$5100(outer);

        // Set before showDialog so the dialog sees the details as loaded.
        outer.detailsLoaded = true;
        Audioplayer_1589185735_9614980794.access$5500(outer);

        outer.showDialog(2);
    }
}
