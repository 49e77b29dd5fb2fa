package com.ixlerel.dev500880.app733542;

/**
 * Fills in the track details once the track info has been loaded
 */
final class Audioplayer_1589185079_9580745d66$17 implements TrackInfoCallback {
    final Audioplayer_1589185079_9580745d66 outer;
    final AudioItem item;
    Audioplayer_1589185079_9580745d66$17(Audioplayer_1589185079_9580745d66 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo result){
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);

        Audioplayer_1589185079_9580745d66.access$5300(this.outer);

        // Set the properties
        this.outer.detailsUrl = this.item.url;
        // Set the properties (continued)
        if (result != null){
            this.outer.detailsTitle = result.title;
            this.outer.detailsArtist = result.artist;
            this.outer.detailsAlbum = result.album;
        } else {
            // A null result still yields empty strings, never null, for the dialog fields.
            this.outer.detailsTitle = "";
            this.outer.detailsArtist = "";
            this.outer.detailsAlbum = "";
        }
        // The artwork url is always cleared and never taken from the result.
        this.outer.detailsArtworkUrl = "";
        this.outer.detailsName = this.item.name;

        Audioplayer_1589185079_9580745d66.access$5100(this.outer);

        // Show the dialog
        this.outer.detailsDialogRequested = true;
        Audioplayer_1589185079_9580745d66.access$5500(this.outer);
        // All details fields are set before this call, so the dialog reads this track's values.
        this.outer.showDialog(2);
    }
}
