/*
 * Covers editing from the camera list against a VideoService of its own, which pointAppHere makes
 * the app talk to, so the rename and tariff change do not alter the data other tests read through
 * Host.service. The flow is search, a long press that starts the action mode, Edit, and then the
 * MaterialDialog with a name field and a tariff list. After saving, the test polls the service's
 * stored camera and then the list. layout forces a measure and layout at 480 by 800 after each
 * change, because rows exist, and the Edit item counts as shown for withText, only once laid out.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.VideoService;

/**
 * Job 6: long press a camera found by a search, Edit, rename it and choose another tariff; the
 * service stores both and the list shows the new name. Runs its own video service so the shared
 * one keeps its seed.
 */
@RunWith(RobolectricTestRunner.class)
public class EditCameraTest {

    @Test
    public void longPressEditRenamesAndChangesTariff() {
        // The service is started and wired before any activity is built, so the list's first
        // request reaches it.
        final VideoService service = VideoService.start(0);
        service.pointAppHere();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraListNewActivity.class)
                    .putExtra("user_id", 42).putExtra("sub_user", -1);
            CameraListNewActivity activity = Robolectric.buildActivity(CameraListNewActivity.class, intent).setup().get();
            final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.cameras_rv);
            Host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return rv.getAdapter() != null;
                }
            });
            layout(rv.getRootView());

            // Search for Kitchen, the last camera, then long press the one row shown: the action
            // mode offers Edit.
            SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.cameras_toolbar)).getMenu()
                    .findItem(R.id.cameras_menu_search).getActionView();
            // The lower-case "kitchen" still finds Kitchen, so one row remains and it is child 0.
            search.setQuery("kitchen", true);
            layout(rv.getRootView());
            View row = rv.getChildAt(0);
            // The touch goes to the row's centre in RecyclerView coordinates, since getLeft and
            // getTop are relative to the parent.
            float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Advancing the paused looper by twice the long-press timeout fires the long-press
            // callback before the up. An earlier up would be a tap, which opens the camera
            // instead.
            shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
            rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            layout(rv.getRootView());
            // withText returns null when no shown Edit exists, which makes this line fail with a
            // NullPointerException.
            withText(rv.getRootView(), "Edit").performClick();

            // The dialog: the name to rename, and the active tariffs only, the current one checked.
            Host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                            && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null;
                }
            });
            // The custom view can appear after the dialog itself, so both were awaited before it
            // is read here.
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            View custom = dialog.getCustomView();
            layout(custom);
            EditText name = (EditText) custom.findViewById(R.id.edit_settings_stream_edit_field);
            assertEquals("Kitchen", name.getText().toString());
            RecyclerView tariffs = (RecyclerView) custom.findViewById(R.id.edit_settings_rv);
            assertEquals(2, tariffs.getChildCount());
            assertEquals("Live", text(tariffs.getChildAt(0), R.id.tariff_name));
            assertEquals("Archive 7 days", text(tariffs.getChildAt(1), R.id.tariff_name));
            // Row 1 being checked shows that the camera's current tariff is preselected; the click
            // on row 0 picks Live, which the service must then store as tariff_id 1.
            assertTrue(((RadioButton) tariffs.getChildAt(1).findViewById(R.id.tariff_check)).isChecked());

            tariffs.getChildAt(0).findViewById(R.id.tariff_check).performClick();
            name.setText("Back kitchen");
            custom.findViewById(R.id.edit_settings_edit).performClick();

            // The service stores both, and the list is loaded again with the new name.
            Host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Both values are compared as strings, so a numeric tariff_id of 1 passes too.
                    JsonObject camera = service.camera("us4204");
                    return "Back kitchen".equals(camera.get("name").getAsString())
                            && "1".equals(camera.get("tariff_id").getAsString());
                }
            });
            Host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    layout(rv.getRootView());
                    // The edited camera is read at row 3, so the reload shows all four cameras
                    // again and not only the searched one.
                    return "Back kitchen".equals(text(rv.getChildAt(3), R.id.camera_one_item_title));
                }
            });
            // Saving also closes the dialog.
            assertFalse(dialog.isShowing());
        } finally {
            service.stop();
            // Calling Host.service again points the app back at the shared service for the tests
            // that follow.
            Host.service();
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown view whose text is the given one, as a user finds a button. */
    private static View withText(View view, String text) {
        // A match must be a shown TextView with exactly this text; the search is depth-first and
        // the first match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
