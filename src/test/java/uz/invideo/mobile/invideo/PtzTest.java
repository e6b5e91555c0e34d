package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import standin.VideoService;

/**
 * Job 12: on the PTZ camera "Gate PTZ" of user 42 the player's arrow sends doPTZAction with the
 * address, login and password from the camera's RTSP URL and its PTZ port; letting go sends stop.
 */
@RunWith(RobolectricTestRunner.class)
public class PtzTest {

    @Test
    public void arrowMovesTheCameraThenStops() {
        final VideoService service = Host.service();
        final CameraView view = Host.openCamera("Gate PTZ");
        final View[] up = new View[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ArrayList<View> found = new ArrayList<>();
                view.findViewById(R.id.app_video_box).findViewsWithText(found, "Up", View.FIND_VIEWS_WITH_TEXT);
                up[0] = found.isEmpty() ? null : found.get(0);
                return up[0] != null;
            }
        });
        // Press the arrow, then let go.
        List<Map<String, String>> sent = press(service, up[0], MotionEvent.ACTION_DOWN);
        assertEquals("{action=up, host=192.168.1.64, login=admin, password=gate123, port=8899}",
                new TreeMap<>(sent.get(sent.size() - 1)).toString());
        sent = press(service, up[0], MotionEvent.ACTION_UP);
        assertEquals("stop", sent.get(sent.size() - 1).get("action"));
    }

    /** Sends the touch action to the button and waits for the command it makes to reach the camera. */
    private static List<Map<String, String>> press(final VideoService service, View button, int action) {
        final int before = service.ptzCommands("us4201").size();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.ptzCommands("us4201").size() > before;
            }
        });
        return service.ptzCommands("us4201");
    }
}
