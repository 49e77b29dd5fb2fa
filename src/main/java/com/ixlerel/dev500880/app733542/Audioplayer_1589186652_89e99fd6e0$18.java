package com.ixlerel.dev500880.app733542;

/**
 * Same fields as the callback version, with no track metadata: only the item's title and
 * description are shown.
 */
final class Audioplayer_1589186652_89e99fd6e0$18 implements Runnable {
    final Audioplayer_1589186652_89e99fd6e0 host;
    final AudioItem item;

    Audioplayer_1589186652_89e99fd6e0$18(final Audioplayer_1589186652_89e99fd6e0 audioHost, final AudioItem audioItem) {
        this.host = audioHost;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.host.removeDialog(3);
        this.host.stopInfoRequest();
        this.host.resetInfoProgress();
        this.host.infoTitle = this.item.title;
        this.host.infoArtist = "";
        this.host.infoAlbum = "";
        this.host.infoGenre = "";
        this.host.infoComment = "";
        this.host.infoDescription = this.item.description;
        this.host.updateTrackInfo();
        this.host.showingTrackInfo = true;
        this.host.showDialog(2);
    }
}
