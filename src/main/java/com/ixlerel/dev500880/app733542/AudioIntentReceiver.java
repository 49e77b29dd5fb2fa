/*
 * Accepts broadcast intents delivered to it and does nothing with them; onReceive is empty.
 */
package com.ixlerel.dev500880.app733542;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
    }

}
