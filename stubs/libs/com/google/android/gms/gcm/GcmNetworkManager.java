/*
 * Runs tasks itself with Handler delays on the main looper and keeps them only in memory, so,
 * unlike the library, no task outlives the app's process and no network or charging condition ever
 * delays a run.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play services' GcmNetworkManager: keeps the scheduled tasks by tag and runs
 * each by starting its service with an intent whose {@link GcmTaskService#EXTRA_TAG} is the tag
 * (action {@link GcmTaskService#SERVICE_ACTION_EXECUTE_TASK}). A one-off task starts at its
 * window start (at once for 0) and is then done, unless its service answers RESULT_RESCHEDULE,
 * which runs it again 30 seconds later. A periodic task starts every period, the first time one
 * period after scheduling, until cancelled. Delays run on the main looper.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;

    private static final long RESCHEDULE_BACKOFF_MS = 30 * 1000L;
    private static final Map<Context, GcmNetworkManager> INSTANCES = new WeakHashMap<>();

    private final Context context;
    private final Map<String, Task> tasks = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    /** One manager per application. */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        GcmNetworkManager manager = INSTANCES.get(app);
        if (manager == null) {
            manager = new GcmNetworkManager(app);
            INSTANCES.put(app, manager);
        }
        return manager;
    }

    /** Keeps the task under its tag (replacing one only if it asks to update the current one). */
    public synchronized void schedule(Task task) {
        if (tasks.containsKey(task.getTag()) && !task.isUpdateCurrent()) return;
        tasks.put(task.getTag(), task);
        if (task instanceof PeriodicTask) {
            runLater(task, ((PeriodicTask) task).getPeriod() * 1000L);
        } else if (((OneoffTask) task).getWindowStart() == 0) {
            run(task);
        } else {
            runLater(task, ((OneoffTask) task).getWindowStart() * 1000L);
        }
    }

    /** Drops the task with this tag if the given service runs it; its pending runs are skipped. */
    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Task task = tasks.get(tag);
        if (task != null && task.getServiceName().equals(service.getName())) {
            tasks.remove(tag);
        }
    }

    /** The service's answer for a run. */
    synchronized void taskFinished(String tag, String serviceName, int result) {
        Task task = tasks.get(tag);
        if (!(task instanceof OneoffTask) || !task.getServiceName().equals(serviceName)) return;
        if (result == RESULT_RESCHEDULE) {
            // Every retry waits a fixed 30 seconds; the library lengthens the wait on repeated
            // reschedules.
            runLater(task, RESCHEDULE_BACKOFF_MS);
        } else {
            tasks.remove(tag);
        }
    }

    private void runLater(final Task task, long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GcmNetworkManager.this.run(task);
            }
        }, delayMs);
    }

    private synchronized void run(Task task) {
        // A cancelled or replaced task no longer runs.
        if (tasks.get(task.getTag()) != task) return;
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK);
        intent.setClassName(context, task.getServiceName());
        intent.putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        context.startService(intent);
        if (task instanceof PeriodicTask) {
            runLater(task, ((PeriodicTask) task).getPeriod() * 1000L);
        }
    }
}
