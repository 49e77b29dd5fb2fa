package com.ixlerel.dev500880.app733542;

/**
 * Shows the track details without loaded track info
 */
final class Audioplayer_1589185079_9580745d66$18 implements Runnable {
    final Audioplayer_1589185079_9580745d66 outer;
    final AudioItem item;
    Audioplayer_1589185079_9580745d66$18(Audioplayer_1589185079_9580745d66 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    /**
     * Fallback that shows the details dialog with only the item's url and name; every other field
     * is emptied.
     */
    @Override
    public final void run(){
        this.outer.removeDialog(3);

        Audioplayer_1589185079_9580745d66.access$5300(this.outer);
        Audioplayer_1589185079_9580745d66.access$5500(this.outer);

        this.outer.detailsUrl = this.item.url;
        this.outer.detailsTitle = "";
        this.outer.detailsArtist = "";
        this.outer.detailsAlbum = "";
        this.outer.detailsArtworkUrl = "";
        this.outer.detailsName = this.item.name;

        Audioplayer_1589185079_9580745d66.access$5100(this.outer);

        // Show the dialog
        this.outer.detailsDialogRequested = true;
        // The fields are set first so dialog 2 shows this item, not the one shown before.
        this.outer.showDialog(2);
    }
}
