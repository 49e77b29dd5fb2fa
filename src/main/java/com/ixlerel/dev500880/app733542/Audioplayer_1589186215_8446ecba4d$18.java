package com.ixlerel.dev500880.app733542;

final class Audioplayer_1589186215_8446ecba4d$18 implements Runnable {
    final Audioplayer_1589186215_8446ecba4d this$0;
    final AudioItem val$item;

    Audioplayer_1589186215_8446ecba4d$18(Audioplayer_1589186215_8446ecba4d audioplayer_1589186215_8446ecba4d,
                                         AudioItem audioItem) {
        this.this$0 = audioplayer_1589186215_8446ecba4d;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1589186215_8446ecba4d.access$5300(this.this$0);
        Audioplayer_1589186215_8446ecba4d.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1589186215_8446ecba4d.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
