/*
 * Checks the demo entry. A click on the start screen's demo button yields an intent, which the
 * test turns into the camera list activity itself, since Robolectric does not launch started
 * activities. The test then waits for five cameras and a laid-out row, compares the adapter's
 * names in order and the first row's title, and counts the bottom navigation's children.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import uz.invideo.mobile.invideo.utils.adapters.CamerasListAdapter;

/**
 * Job 4: the demo button opens the camera screen of user 1: the demo cameras are listed and there
 * is no add tab (MapTest opens its public map).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    @Test
    public void demoShowsCamerasWithoutAddTab() {
        // The service is set up before the start screen, so the demo list's request reaches it.
        Host.service();
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.start_demo_button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        final CameraListNewActivity activity = Robolectric.buildActivity(CameraListNewActivity.class, intent).setup().get();

        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.cameras_rv);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the names come from the adapter, but the title check
                // needs a bound row.
                return rv.getAdapter() != null && rv.getAdapter().getItemCount() == 5 && rv.getChildCount() > 0;
            }
        });
        CamerasListAdapter adapter = (CamerasListAdapter) rv.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getCamera(i).getName());
        }
        assertEquals(Arrays.asList("Amir Temur Square", "Broadway", "Chorsu Bazaar", "Registan, Samarkand",
                "Office lobby"), names);
        TextView firstRow = (TextView) rv.getChildAt(0).findViewById(R.id.camera_one_item_title);
        assertEquals("Amir Temur Square", firstRow.getText().toString());

        // Cameras and map only: the demo has no add tab.
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.cameras_nav);
        // The demo bar has two children, whereas HomeCameraAddTest opens the add sheet from a
        // third child at index 2 of the user's bar.
        assertEquals(2, bar.getChildCount());
    }
}
