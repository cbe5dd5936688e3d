/*
 * Stand-in for the Android system, the app's host here: under Robolectric it does the system's part
 * of running the app and nothing else. It creates the two services the screens bind to (AudioService,
 * AudioCacheService) and hands their binders to bindService, delivers each started service's intent
 * (to those two, or to a fresh IntentService that handles it at once), runs AsyncTasks in place,
 * tells the media player what each source holds (every source plays for TRACK_MILLIS), and runs the
 * main looper until no work is left. The app's own classes do the rest.
 */
package com.pelvitix.monlaferte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppHost {

    public static final int TRACK_MILLIS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> bound = new HashMap<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * One counter numbers the starts of all services together, unlike Android, where each service
     * numbers its own start requests.
     */
    private int startId;

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(AudioService.class, new Intent("com.pelvitix.monlaferte.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    public <T extends Service> T service(Class<T> type) {
        return type.cast(bound.get(type.getName()));
    }

    /** Runs the main looper and delivers started services until nothing is left to do. */
    public void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    /** Lets the given time pass on the main looper, delivering what it starts. */
    public void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }

    public void stop() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }

    private void bindable(Class<? extends Service> type, Intent bindIntent) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type, bindIntent).create();
        controllers.add(controller);
        bound.put(type.getName(), controller.get());
        bindIntents.add(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, type), controller.get().onBind(bindIntent));
    }

    private void deliver(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                // Robolectric lists bindService calls among the started services.
                return;
            }
        }
        String name = intent.getComponent().getClassName();
        Service service = bound.get(name);
        try {
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
                return;
            }
            Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
            if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                // A cancel is handled in onStartCommand, while a request may still run.
                controller.get().onStartCommand(intent, 0, ++startId);
            } else {
                // Android runs onHandleIntent on the IntentService's worker thread after
                // onStartCommand. Here it runs on the calling thread without onStartCommand, so
                // the request ends before run goes on.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            }
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start " + name, e);
        }
    }
}
