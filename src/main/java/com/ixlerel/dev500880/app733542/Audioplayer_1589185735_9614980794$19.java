package com.ixlerel.dev500880.app733542;

import android.widget.Toast;

/*
 * Reports that the track info could not be fetched.
 */
final class Audioplayer_1589185735_9614980794$19 implements Runnable
{
    final Audioplayer_1589185735_9614980794 outer;

    Audioplayer_1589185735_9614980794$19(final Audioplayer_1589185735_9614980794 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows the message without changing any track fields.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
