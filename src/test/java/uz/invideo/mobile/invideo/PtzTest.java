/*
 * Checks the camera player's PTZ arrows by sending raw touch events to the Up arrow and reading
 * back what the local VideoService recorded for camera us4201. press() counts the recorded
 * commands, dispatches one touch, waits until the list grows and returns the whole list, so the
 * newest command is its last element. Each command is a map from parameter name to string value.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import com.google.gson.Gson;

import standin.VideoService;
import uz.invideo.mobile.invideo.api.pojo.CameraInfo;

/**
 * Job 12: on the PTZ camera "Gate PTZ" of user 42 the player's arrow sends doPTZAction with the
 * address, login and password from the camera's RTSP URL and its PTZ port; letting go sends stop.
 */
@RunWith(RobolectricTestRunner.class)
public class PtzTest {

    @Test
    public void arrowMovesTheCameraThenStops() {
        final VideoService service = Host.service();
        View up = up(Host.openCamera("Gate PTZ"));
        // Press the arrow, then let go.
        List<Map<String, String>> sent = press(service, up, MotionEvent.ACTION_DOWN);
        // TreeMap sorts the keys, so the string form is stable whatever map order the service
        // returns.
        assertEquals("{action=up, host=192.168.1.64, login=admin, password=gate123, port=8899}",
                new TreeMap<>(sent.get(sent.size() - 1)).toString());
        sent = press(service, up, MotionEvent.ACTION_UP);
        assertEquals("stop", sent.get(sent.size() - 1).get("action"));
    }

    /** A PTZ camera whose address has no "login:password@": its screen opens with the arrows. */
    @Test
    public void cameraWithoutLoginOpens() {
        Host.service();
        // The camera is built by hand through Gson so its URL has no login:password@ part. The
        // test only checks that the Up arrow appears.
        CameraInfo camera = new Gson().fromJson("{devcode: 'us4201', name: 'Gate PTZ', pzt: '1', pzt_port: '8899',"
                + " url: 'rtsp://192.168.1.64:554/Streaming/Channels/101', stream_type: '4', status: 1}", CameraInfo.class);
        up(Robolectric.buildActivity(CameraView.class,
                new Intent().putExtra("camera_object", camera).putExtra("user_id", 42)).setup().get());
    }

    /** The player's Up arrow, once it is shown. */
    private static View up(final CameraView view) {
        final View[] up = new View[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ArrayList<View> found = new ArrayList<>();
                // Searches only inside app_video_box for views whose text contains "Up", ignoring
                // case, and takes the first match.
                view.findViewById(R.id.app_video_box).findViewsWithText(found, "Up", View.FIND_VIEWS_WITH_TEXT);
                up[0] = found.isEmpty() ? null : found.get(0);
                return up[0] != null;
            }
        });
        return up[0];
    }

    /** Sends the touch action to the button and waits for the command it makes to reach the camera. */
    private static List<Map<String, String>> press(final VideoService service, View button, int action) {
        // The count is taken before the touch. Waiting for it to grow, rather than for a
        // particular entry, keeps a command from an earlier press from satisfying the wait.
        final int before = service.ptzCommands("us4201").size();
        // Touch at (5, 5) with down time, event time and meta state all 0. Only the action differs
        // between press and release.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.ptzCommands("us4201").size() > before;
            }
        });
        return service.ptzCommands("us4201");
    }
}
