package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import standin.VideoService;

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
}
