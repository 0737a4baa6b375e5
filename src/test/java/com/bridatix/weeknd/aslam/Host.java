package com.bridatix.weeknd.aslam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric: runs each intent the app started through its service,
 * ends an IntentService once its queue is done or it stopped itself, idles the main looper so
 * local broadcasts arrive, and records the local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The local broadcasts so far, in order.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Thread> endedWorkers = new ArrayList<>();
    private int startId;

    Host(String... actions) {
        // AsyncTasks run where they are executed; their results still arrive on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new application each test, so no receiver of an earlier test's services hears this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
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
     * The running service of that class, created as the system does for a bind or a first start.
     */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /**
     * Hands each started intent to its service's onStartCommand, without waiting for the work.
     */
    void start() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (shadowOf(service).isStoppedBySelf()) {
                    end(service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs started intents until none is left, each IntentService to the end of its queue.
     */
    void settle() throws InterruptedException {
        do {
            start();
            for (Thread worker : endedWorkers) {
                worker.join(10000);
            }
            endedWorkers.clear();
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    end(service);
                }
            }
            idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Ends the service as the system does; an IntentService's worker finishes its current intent.
     */
    void end(Service service) {
        services.remove(service.getClass().getName());
        service.onDestroy();
        if (service instanceof IntentService) {
            endedWorkers.add(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread());
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, while other threads work.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out; broadcasts " + actions());
        }
    }

    /**
     * The actions of the recorded broadcasts, each without the part before its last dot.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("No broadcast " + action + " in " + actions());
    }

    /**
     * Starts the launcher activity as the app's start, and runs what it starts.
     */
    Audioplayer_1586235260_a048cd6a8c startApp() throws InterruptedException {
        Audioplayer_1586235260_a048cd6a8c activity = Robolectric.buildActivity(Audioplayer_1586235260_a048cd6a8c.class).setup().get();
        settle();
        return activity;
    }

    /**
     * The title and description of each row the activity's list shows.
     */
    static List<String> listed(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + " - "
                    + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }
}
