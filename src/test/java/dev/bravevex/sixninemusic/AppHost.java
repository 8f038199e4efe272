package dev.bravevex.sixninemusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part in tests, as Android would play it: services created once and bound for the
 * intents the app binds with, started intents handed to the running service of their class, and
 * the main looper run while background work finishes. Media info is registered for every source.
 */
final class AppHost {
    /**
     * Static and shared across tests; setUp clears it so every test gets new service instances.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the bound services and registers their binders; call before starting an activity. */
    static void setUp() {
        // Static state is reset first so that one test's playlist or cache map does not carry into
        // the next.
        services.clear();
        AudioService.setPlaylist(null);
        Audio425710_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio425710_cache.dat", null);
        // Every data source reports a 2000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bind(AudioService.class, "dev.bravevex.sixninemusic.audio.action.START", "dev.bravevex.sixninemusic.audio.action.PLAY");
        bind(AudioCacheService.class, "dev.bravevex.sixninemusic.AudioCache.action.START");
    }

    private static void bind(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            // An app bind intent gets this binder only if it carries the same action and class.
            Intent intent = new Intent(action, null, app(), cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), cls), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate once; later lookups return this same instance.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Hands each started intent to its service and runs the main looper, about ms long. */
    static void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // do-while guarantees at least one pass even when ms is 0 or less.
        do {
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                // Each start gets a new, increasing start id, as Android assigns them.
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
            // Runs the main-looper work that is due; the sleep gives background threads time to
            // post results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the object's own class, not fields inherited from a
        // superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
