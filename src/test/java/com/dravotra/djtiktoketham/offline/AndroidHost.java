package com.dravotra.djtiktoketham.offline;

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
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part: builds each service that the app starts and hands it its intents, as
 * Android does (an IntentService works them off on its own thread and ends when it has stopped
 * itself with its last start id), binds AudioCacheService, and runs the main looper.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    /**
     * The local broadcasts of the actions the host was made with, as they were received.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    AndroidHost(String... broadcastActions) {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cache.get();
        running.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String action : broadcastActions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Sends the intent to its service and runs everything until all is done.
     */
    AndroidHost send(Intent intent) {
        app.startService(intent);
        return run();
    }

    AndroidHost run() {
        return runUntil(() -> true);
    }

    /**
     * Runs the started services and the main looper until the condition holds and no service is
     * at work.
     */
    AndroidHost runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Intents sent together reach one instance; what a service sent before it finished is
            // run by the looper after the check.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            boolean busy = busy();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && shadowOf(app).peekNextStartedService() == null && done.getAsBoolean()) {
                return this;
            }
            sleep();
        }
        throw new AssertionError("the app did not finish its work");
    }

    /**
     * The broadcasts of that action, in the order they were sent.
     */
    List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                running.put(type, service);
            }
            lastStartIds.put(type, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends each IntentService that has worked off its last intent; true while one is at work.
     */
    private boolean busy() {
        boolean busy = false;
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
            Service service = entry.getValue().get();
            if (service instanceof IntentService) {
                if (shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    entry.getValue().destroy();
                    running.remove(entry.getKey());
                } else {
                    busy = true;
                }
            }
        }
        return busy;
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
