/*
 * Host does the device's share of the work for the Robolectric tests: each test class keeps one as
 * a field, so a new Host is made before every test. Its constructor clears static state left by
 * earlier tests, gives every media source TRACK_MILLIS of length, and binds the audio and cache
 * services' bind intents to the binder of the one instance of each that `services` keeps.
 * Robolectric only records started services, so settle drains them in turns, idling the main
 * looper and handing each recorded intent to run. run gives an IntentService a new instance per
 * intent and any other service the shared instance from `services`, so the screen and the test see
 * the same service state.
 */
package com.ixlerel.dev500880.app733542;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: runs the services the app starts, hands the
 * real services' binders to its bind calls, and gives every media source a length, as a device
 * would.
 */
final class Host {
    /**
     * Tests elapse TRACK_MILLIS + 100 ms to get past the end of a track.
     */
    static final int TRACK_MILLIS = 500;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by binds, run and the tests.
     */
    final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        // Cleared first, so the services created by the bindTo calls below start from empty static
        // state.
        newProcess();
        // Each source reports a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A bind is matched on the whole intent, action included, so each action the app binds
        // with is registered separately.
        bindTo(AudioService.class, "com.ixlerel.dev500880.app733542.audio.action.START");
        bindTo(AudioService.class, "com.ixlerel.dev500880.app733542.audio.action.PLAY");
        bindTo(AudioCacheService.class, "com.ixlerel.dev500880.app733542.AudioCache.action.START");
    }

    /**
     * A device runs each start in a new process; Robolectric keeps static fields from test to test,
     * so the ones that hold the last run's receivers, caches and context are cleared.
     */
    private static void newProcess() {
        try {
            // With the singleton nulled, getInstance makes a new manager, so receivers registered
            // in earlier tests get nothing.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("cacheRegistry");
            caches.setAccessible(true);
            caches.set(null, null);
            Field context = Playlist.class.getDeclaredField("appContext");
            context.setAccessible(true);
            context.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds intents with this action for this service to the real service's binder. */
    void bindTo(Class<? extends Service> type, String action) {
        // Getting the instance here creates the service before any bind needs its binder.
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        // Robolectric answers a bindService with an intent equal to this one with this component
        // name and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent creates and starts the service once, on the first request for its class.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Collects the local broadcasts with these actions, in order. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers through the main looper, so this list only grows
                // once the looper is idled.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main thread's pending work and every started service until nothing is left. */
    void settle() {
        // The 50-round cap ends the loop if services keep starting one another.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent it returns, while peekNextStartedService
            // only looks.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Idling may start more services, so settle returns only when, after one more
                // idle, none is waiting.
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            run(intent);
        }
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a new IntentService that is created, handles it on the calling
                // thread and is destroyed.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create()
                        .handleIntent().destroy();
            } else {
                // Other services reuse the shared instance, and the start id is always 1.
                service((Class<? extends Service>) type).onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
