/*
 * Keeps one VideoService for the whole JVM run and points the app at it on every call. waitFor
 * polls a condition and drives Robolectric's main looper between polls, so callbacks posted by
 * network answers get delivered. settle and openCamera are built on that wait: settle drains the
 * app's HTTP dispatcher, and openCamera opens a camera from the list screen. Tests call service()
 * first, then drive screens and use these helpers to block until asynchronous work has reached the
 * main thread.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import standin.VideoService;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;

/**
 * The host's part of the tests: one video service stand-in on 127.0.0.1 for the whole run, with the
 * app's settings pointed at it, and a wait that lets the main looper run while answers arrive.
 */
public final class Host {

    /**
     * Shared by every test class in the same JVM and written only inside the synchronized
     * service(), so concurrent callers never start two services.
     */
    private static VideoService service;

    private Host() {
    }

    /**
     * Starts the stand-in on first use and points the app's addresses at it.
     */
    public static synchronized VideoService service() {
        if (service == null) {
            service = VideoService.start(0);
        }
        // Runs on every call, not only when the service is created, so every test that calls
        // service() applies the addresses again.
        service.pointAppHere();
        return service;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        // Deadline is 10000 ms from now. The condition is checked first, so one that already holds
        // returns without any idling.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // AssertionError is an Error, not an Exception, so a timeout passes the catch
                // below unchanged and fails the test with "timed out".
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Idling runs whatever the app has posted to the main looper, such as answer
                // callbacks. The 20 ms sleep gives background threads time before the next check.
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Checked exceptions from the condition, or an interrupted sleep, become
            // IllegalStateException. Runtime exceptions are rethrown as they are.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
        // One more idle after success runs anything queued by the step that made the condition
        // true.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the app's calls to the service are done and their answers have run on the main
     * thread, for checks that nothing happened.
     */
    public static void settle() {
        final Dispatcher dispatcher;
        try {
            // Reads the private static client by reflection. If BASE_CLIENT is renamed or stops
            // being an OkHttpClient, this throws IllegalStateException (or ClassCastException).
            Field field = IPEYEBasicService.class.getDeclaredField("BASE_CLIENT");
            field.setAccessible(true);
            dispatcher = ((OkHttpClient) field.get(null)).dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Zero running plus zero queued calls means no request is in flight. waitFor then
                // idles once more so their answers have been handled.
                return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
            }
        });
    }

    /**
     * Opens the camera named name from user 42's camera list (balance known), as a tap on its row
     * does.
     */
    public static CameraView openCamera(final String name) {
        // Same extras that sign-in passes for user 42 with no sub-user (-1).
        final CameraListNewActivity list = Robolectric.buildActivity(CameraListNewActivity.class,
                new Intent().putExtra("user_id", 42).putExtra("sub_user", -1)).setup().get();
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView rv = (RecyclerView) list.findViewById(R.id.cameras_rv);
                // Only rows currently laid out as children are scanned, and the last matching
                // title wins.
                for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                    TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.camera_one_item_title);
                    if (t != null && name.equals(t.getText().toString())) {
                        row[0] = rv.getChildAt(i);
                    }
                }
                Object fragment = list.getSupportFragmentManager().findFragmentById(R.id.cameras_container);
                // Before the tap, the fragment in cameras_container must also have a non-null
                // mBalance, read by reflection.
                return row[0] != null && ReflectionHelpers.getField(fragment, "mBalance") != null;
            }
        });
        row[0].performClick();
        // Under Robolectric the tap only records the started intent, so the CameraView is built
        // from that intent by hand.
        Intent started = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(CameraView.class, started).setup().get();
    }
}
