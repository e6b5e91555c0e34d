/*
 * onRunTask runs where the start is delivered, the main thread, whereas the library calls it on a
 * background thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GcmTaskService: a started service that
 * {@link GcmNetworkManager} starts with the task's tag; it runs {@link #onRunTask} with that tag
 * (on the thread that delivers the start, the main thread) and reports the result back to the
 * manager, which retries a one-off task that answered {@link GcmNetworkManager#RESULT_RESCHEDULE}.
 */
public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    /** Intent extra (String) with the tag of the task to run. */
    public static final String EXTRA_TAG = "tag";

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra(EXTRA_TAG) != null) {
            String tag = intent.getStringExtra(EXTRA_TAG);
            int result = onRunTask(new TaskParams(tag));
            GcmNetworkManager.getInstance(this).taskFinished(tag, getClass().getName(), result);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
