package com.ixlerel.dev500880.app733542;

import android.widget.Toast;

final class Audioplayer_1589186215_8446ecba4d$19 implements Runnable {
    final Audioplayer_1589186215_8446ecba4d this$0;

    Audioplayer_1589186215_8446ecba4d$19(Audioplayer_1589186215_8446ecba4d audioplayer_1589186215_8446ecba4d) {
        this.this$0 = audioplayer_1589186215_8446ecba4d;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed without opening the info dialog.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
