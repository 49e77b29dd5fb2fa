package com.ixlerel.dev500880.app733542;

import android.widget.Toast;

/**
 * Reports that the track info could not be loaded
 */
final class Audioplayer_1589185079_9580745d66$19 implements Runnable {
    final Audioplayer_1589185079_9580745d66 outer;
    Audioplayer_1589185079_9580745d66$19(Audioplayer_1589185079_9580745d66 outer) {
        this.outer = outer;
    }
    @Override
    public final void run(){
        // Closes dialog 3 before the toast, so no dialog stays open after the failure.
        this.outer.removeDialog(3);

        // The outer activity serves as the toast's context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
                show();
    }
}
