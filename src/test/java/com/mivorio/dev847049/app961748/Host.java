/*
 * Hosts the app's services for screen tests the way the system would. It keeps one
 * ServiceController per service class in a map and creates AudioService first, handing its binder
 * to bindService. Every intent a component starts is delivered to the kept instance of its class.
 * The constructor resets process-wide state, so it must run before a test opens its activity. run
 * keeps starting and draining the next started service intent until none is queued, await repeats
 * run while polling a condition, and destroy ends every kept controller.
 */
package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's services as the system would: AudioService bound and started, the playlist
 * managers and the other services started, each intent on the one instance of its service.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;
    final AudioService audioService;

    Host() throws Exception {
        // Each test starts without the playlist files, the managers' static playlists and the
        // receivers of earlier tests' screens, all of which a process keeps.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        File[] files = app.getFilesDir().listFiles();
        // listFiles returns null when the directory cannot be listed, hence the empty array.
        for (File file : files != null ? files : new File[0])
            file.delete();
        // Static Playlist fields are found by type rather than by name, because the managers name
        // them differently, as the getters in PlaylistManagerTest show.
        for (String screen : new String[] {"522557", "522559", "522574", "522576", "523533", "523537", "523541", "523546"})
            for (java.lang.reflect.Field field : Class.forName("com.mivorio.dev847049.app961748.Audio" + screen + "_PlaylistManager").getDeclaredFields())
                if (field.getType() == Playlist.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
        // Every track plays for two seconds in the player stand-in.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Created and kept before anything else, so later starts and the binding reach this one
        // instance.
        audioService = controller(AudioService.class).get();
        // Makes bindService to AudioService return this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Class<T> type) {
        // The cast holds because restart stores each controller under its own service class.
        ServiceController<T> c = (ServiceController<T>) services.get(type);
        return c != null ? c : restart(type);
    }

    /** A new instance of the service, which the intents started from now on reach. */
    <T extends Service> ServiceController<T> restart(Class<T> type) {
        ServiceController<T> c = Robolectric.buildService(type).create();
        services.put(type, c);
        return c;
    }

    void forget(Class<? extends Service> type) {
        // After this, the next intent for that type builds a new instance through restart.
        services.remove(type);
    }

    /** Starts the intent on the one instance of its service, as the system does. */
    <T extends Service> T start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // startId grows across all services, the way the system numbers start requests.
        return controller(type).withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Waits until an IntentService's worker has handled all it was given, then delivers the results. */
    static void drain(Service service) throws InterruptedException {
        if (service instanceof IntentService) {
            // A task posted to the worker looper queues behind the intents already handed to it,
            // so the latch opens only after they are handled; after 20 seconds the assertion
            // fails.
            CountDownLatch done = new CountDownLatch(1);
            new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        // Then delivers the broadcasts and callbacks the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service started so far, and those they start in turn, and delivers the results. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while draining are queued as well, so the loop ends only when a pass
        // starts nothing new.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            drain(start(intent));
    }

    /** Waits for background work (such as track info tasks) until the condition holds. */
    void await(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round calls run, so results from
        // background threads are delivered; the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    void destroy() {
        // Only controllers still in the map are destroyed; those dropped by forget or replaced by
        // restart are not.
        for (ServiceController<?> c : services.values())
            c.destroy();
    }
}
