package com.almedor.sja_ma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part under Robolectric, and no more: one instance of each service, started
 * intents delivered to it, bindService answered with its real binder, IntentService workers and
 * the main looper run until quiet, and a media info for every MediaPlayer data source.
 */
final class Host {

    static final int DURATION_MS = 10000;

    /** The services the activity binds, with the actions of its bind intents. */
    private static final Object[][] BOUND = {
        {AudioService.class, "com.almedor.sja_ma.audio.action.START",
            "com.almedor.sja_ma.audio.action.PLAY"},
        {AudioCacheService.class, "com.almedor.sja_ma.AudioCache.action.START"},
    };
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Call first in each test: a fresh process's statics, then the bound services created and
     * their binders registered.
     */
    static void start() {
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        services.clear();
        startId = 0;
        ShadowMediaPlayer.setMediaInfoProvider(
            dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Object[] bound : BOUND) {
            Class<?> cls = (Class<?>) bound[0];
            Service service = (Service) service(cls);
            for (int i = 1; i < bound.length; i++) {
                Intent intent = new Intent((String) bound[i], null, app(), cls);
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), cls), service.onBind(intent));
            }
        }
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            Class<? extends Service> serviceClass = cls.asSubclass(Service.class);
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Launches the manifest's launcher activity as the phone's launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Audio500452> launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Audio500452> cls =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Audio500452.class);
        ActivityController<Audio500452> controller =
            Robolectric.buildActivity((Class<Audio500452>) cls, intent).setup();
        run();
        return controller;
    }

    /** Delivers started intents and runs workers and the main looper until nothing is left. */
    static void run() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                continue;
            }
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app()).peekNextStartedService() == null) {
                return;
            }
        }
    }

    private static void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            ((Service) service(cls)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for each IntentService's worker to finish what it was handed. */
    private static void idleWorkers() {
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                try {
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    Looper looper = (Looper) field.get(service);
                    if (looper != null) {
                        shadowOf(looper).idle();
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
