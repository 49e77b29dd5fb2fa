package com.ixlerel.dev500880.app733542;

/**
 * Track-info callback for one item. It closes dialog 3 and opens dialog 2 with the fields filled
 * in.
 */
final class Audioplayer_1589186652_89e99fd6e0$17 implements TrackInfoCallback {
    final Audioplayer_1589186652_89e99fd6e0 host;
    final AudioItem item;

    Audioplayer_1589186652_89e99fd6e0$17(final Audioplayer_1589186652_89e99fd6e0 audioHost, final AudioItem audioItem) {
        this.host = audioHost;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo playingTrack) {
        // Dialog 3 is removed and the request stopped before the fields change, so no late
        // response overwrites them.
        this.host.removeDialog(3);
        this.host.stopInfoRequest();
        this.host.infoTitle = this.item.title;
        // A null track still shows the dialog, with empty artist, album and genre. The title and
        // description always come from the item.
        if (playingTrack != null) {
            this.host.infoArtist = playingTrack.artist;
            this.host.infoAlbum = playingTrack.album;
            this.host.infoGenre = playingTrack.genre;
        } else {
            this.host.infoArtist = "";
            this.host.infoAlbum = "";
            this.host.infoGenre = "";
        }
        this.host.infoComment = "";
        this.host.infoDescription = this.item.description;
        this.host.updateTrackInfo();
        this.host.showingTrackInfo = true;
        this.host.resetInfoProgress();
        this.host.showDialog(2);
    }
}
