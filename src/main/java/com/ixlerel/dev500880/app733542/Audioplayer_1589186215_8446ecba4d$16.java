package com.ixlerel.dev500880.app733542;

/**
 * Listener bound to one AudioItem, so the fetch result is passed back to the outer class together
 * with the item it was requested for.
 */
final class Audioplayer_1589186215_8446ecba4d$16 implements MetadataLoader.FetchListener {
    final Audioplayer_1589186215_8446ecba4d this$0;
    final AudioItem val$item;

    Audioplayer_1589186215_8446ecba4d$16(Audioplayer_1589186215_8446ecba4d audioplayer_1589186215_8446ecba4d,
                                         AudioItem audioItem) {
        this.this$0 = audioplayer_1589186215_8446ecba4d;
        this.val$item = audioItem;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        Audioplayer_1589186215_8446ecba4d.access$3300(this.this$0, this.val$item, fetchResult);
    }

    @Override
    public final void onMessage(String str, int i) {
        // Only the messages for codes -3 and -1 are kept
        if (i == -3 || i == -1) {
            // Messages with any other code are dropped and leave the previous fetchMessage in
            // place.
            this.this$0.fetchMessage = str;
        }
    }
}
