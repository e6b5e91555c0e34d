package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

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
        service.pointAppHere();
        return service;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the app's calls to the service are done and their answers have run on the main
     * thread, for checks that nothing happened.
     */
    public static void settle() {
        final Dispatcher dispatcher;
        try {
            Field field = IPEYEBasicService.class.getDeclaredField("BASE_CLIENT");
            field.setAccessible(true);
            dispatcher = ((OkHttpClient) field.get(null)).dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
            }
        });
    }
}
