package com.ixlerel.dev500880.app733542;

final class Audioplayer_1589186215_8446ecba4d$17 implements TrackInfoCallback {
    final Audioplayer_1589186215_8446ecba4d this$0;
    final AudioItem val$item;

    Audioplayer_1589186215_8446ecba4d$17(Audioplayer_1589186215_8446ecba4d audioplayer_1589186215_8446ecba4d,
                                         AudioItem audioItem) {
        this.this$0 = audioplayer_1589186215_8446ecba4d;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1589186215_8446ecba4d.access$5300(this.this$0);
        String str = "";
        // Title and URL always come from the item, never from trackInfo.
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = str;
            this.this$0.infoAlbum = str;
            this.this$0.infoGenre = str;
        }
        this.this$0.infoComment = str;
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1589186215_8446ecba4d.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1589186215_8446ecba4d.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
