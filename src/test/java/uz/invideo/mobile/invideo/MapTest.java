/*
 * Drives the camera screen's map tab under Robolectric against the local VideoService. It finds
 * map content by exact TextView text: cluster sizes, marker titles and the "+" zoom button. Each
 * test opens the tab, taps clusters or markers, waits for the bottom sheet to expand with the
 * expected row count, and checks that the intent each tap started carries the right camera. Every
 * wait goes through Host.waitFor, so map rendering and network answers get time on the main
 * looper.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import uz.invideo.mobile.invideo.api.pojo.CameraInfo;

/**
 * Job 10: the map tab of the camera screen. The demo user's public map and a user's private map
 * show the cameras with coordinates as clustered markers; a cluster tap fills the bottom sheet,
 * whose rows open the camera, and a marker's info window opens its camera too.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void publicMapOfTheDemo() {
        // Points the app at the service before any screen asks for cameras.
        Host.service();
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.start_demo_button).performClick();
        // The demo button's intent is used to build the camera screen, which is then switched to
        // its map tab.
        Activity activity = openMapTab(shadowOf(start).getNextStartedActivity());
        MapView map = (MapView) activity.findViewById(R.id.map_map);

        // At the world view the four public demo cameras are one cluster; zoomed in, Samarkand
        // leaves the three of Tashkent.
        label(map, "4");
        // Four taps on "+", each waiting until the button can be found before clicking.
        tapZoom(map, "+", 4);
        label(map, "3").performClick();
        RecyclerView sheet = sheet(activity, 3);
        assertEquals("Amir Temur Square", rowTitle(sheet, 0));
        assertEquals("Broadway", rowTitle(sheet, 1));
        // Row 1 is Broadway, so the started intent must carry devcode dm0002.
        sheet.getChildAt(1).performClick();
        assertOpened(activity, "dm0002", "Broadway");

        // Tapping a single marker shows its info window, whose title view is then looked up inside
        // the MapView.
        label(map, "Registan, Samarkand").performClick();
        TextView title = (TextView) map.findViewById(R.id.marker_info_title);
        assertEquals("Registan, Samarkand", title.getText().toString());
        title.performClick();
        assertOpened(activity, "dm0004", "Registan, Samarkand");
    }

    @Test
    public void privateMapOfAUser() {
        Host.service();
        // As sign-in opens the camera screen for user 42.
        Activity activity = openMapTab(new Intent(RuntimeEnvironment.getApplication(), CameraListNewActivity.class)
                .putExtra("user_id", 42).putExtra("sub_user", -1));
        MapView map = (MapView) activity.findViewById(R.id.map_map);

        // Gate PTZ and Yard have coordinates (Garage's are empty, Kitchen has none): one cluster of
        // two.
        label(map, "2").performClick();
        RecyclerView sheet = sheet(activity, 2);
        assertEquals("Gate PTZ", rowTitle(sheet, 0));
        assertEquals("Yard", rowTitle(sheet, 1));
        sheet.getChildAt(1).performClick();
        assertOpened(activity, "us4202", "Yard");

        // Sixteen zoom steps, so the two-camera cluster splits into single markers that show their
        // titles.
        tapZoom(map, "+", 16);
        label(map, "Gate PTZ").performClick();
        TextView title = (TextView) map.findViewById(R.id.marker_info_title);
        assertEquals("Gate PTZ", title.getText().toString());
        title.performClick();
        assertOpened(activity, "us4201", "Gate PTZ");
    }

    /** Opens the camera screen from the intent and taps its map tab. */
    private static Activity openMapTab(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab is tapped.
        final Activity activity = Robolectric.buildActivity(CameraListNewActivity.class, intent).setup().get();
        ((ViewGroup) activity.findViewById(R.id.cameras_nav)).getChildAt(1).performClick();
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The map view is only present once the map tab's content has been attached.
                return activity.findViewById(R.id.map_map) != null;
            }
        });
        return activity;
    }

    /** The map's label (marker title or cluster size) or zoom button, once it is there. */
    private static View label(final MapView map, final String text) {
        final View[] found = new View[1];
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The search runs again on every poll, because markers and clusters are added to
                // the map's view tree asynchronously.
                found[0] = find(map, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static View find(View v, String text) {
        // Depth-first search that checks a view before its children and returns the first TextView
        // whose text equals the given text exactly, or null if none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void tapZoom(MapView map, String button, int times) {
        // The button is looked up, and waited for, before every click.
        for (int i = 0; i < times; i++) label(map, button).performClick();
    }

    /** The expanded bottom sheet once it shows the given number of rows. */
    private static RecyclerView sheet(Activity activity, final int rows) {
        final RecyclerView sheet = (RecyclerView) activity.findViewById(R.id.bottom_sheet_recycler);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three things must hold: the adapter count matches, more than one child is laid
                // out (so rowTitle(sheet, 1) has a view), and the sheet is fully expanded.
                return sheet.getAdapter().getItemCount() == rows && sheet.getChildCount() > 1
                        && BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED;
            }
        });
        return sheet;
    }

    private static String rowTitle(RecyclerView sheet, int row) {
        // The row index is a position among laid-out children, which equals the adapter position
        // only while the sheet is unscrolled.
        return ((TextView) sheet.getChildAt(row).findViewById(R.id.camera_one_item_title)).getText().toString();
    }

    private static void assertOpened(Activity activity, String devcode, String name) {
        // getNextStartedActivity removes the intent it returns, so each assertOpened consumes
        // exactly one started screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraView.class.getName(), started.getComponent().getClassName());
        // The camera travels as the parcelable extra camera_object.
        CameraInfo camera = started.getParcelableExtra("camera_object");
        assertEquals(devcode, camera.getDevcode());
        assertEquals(name, camera.getName());
    }
}
