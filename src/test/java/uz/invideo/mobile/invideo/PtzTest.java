package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        final CameraView view = open(42, "Gate PTZ");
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

    /** Opens the camera named name from the user's camera list, as a tap on its row does. */
    private static CameraView open(int userId, final String name) {
        final CameraListNewActivity list = Robolectric.buildActivity(CameraListNewActivity.class,
                new Intent().putExtra("user_id", userId)).setup().get();
        final View[] row = new View[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView rv = (RecyclerView) list.findViewById(R.id.cameras_rv);
                for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                    TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.camera_one_item_title);
                    if (t != null && name.equals(t.getText().toString())) {
                        row[0] = rv.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });
        row[0].performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(CameraView.class, started).setup().get();
    }
}
