package com.ixlerel.dev500880.app733542;

import android.widget.Toast;

final class Audioplayer_1589186652_89e99fd6e0$19 implements Runnable {
    final Audioplayer_1589186652_89e99fd6e0 host;

    Audioplayer_1589186652_89e99fd6e0$19(final Audioplayer_1589186652_89e99fd6e0 audioHost) {
        this.host = audioHost;
    }

    @Override
    public final void run() {
        this.host.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the message is not hidden
        // behind it.
        Toast.makeText(this.host, R.string.unable_to_get_track_info, 1).show();
    }
}
