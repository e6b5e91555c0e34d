/*
 * Drives the camera list screen under Robolectric against the service that Host.service provides.
 * Each test opens the screen through start, which builds the activity with user and sub-user
 * extras and waits until the list has an adapter. Visible row titles are read through titles,
 * which lays the whole window out at 480 by 800. The main test runs its steps in order on one
 * activity, so the search filter left by the search step still holds during the grid, balance and
 * tap steps. The grid flag is shared state kept by PreferencesController, and the first test sets
 * it to list mode before anything opens.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import uz.invideo.mobile.invideo.api.pojo.CameraInfo;
import uz.invideo.mobile.invideo.utils.pref.CameraSettings;
import uz.invideo.mobile.invideo.utils.pref.PreferencesController;

/**
 * Job 5: the camera list of user 42 and of its sub-user 42/7: pull to refresh, search on submit,
 * grid/list toggle kept in preferences, balance panel, a tap opens the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

    @Test
    public void userListRefreshSearchGridBalanceAndOpen() {
        // The grid flag is stored in preferences and read when the screen opens, so list mode is
        // saved first to make the span checks start from one column.
        CameraSettings settings = PreferencesController.getInstance(RuntimeEnvironment.getApplication()).loadCameraSettings();
        settings.setGrid_view(false);
        PreferencesController.getInstance(RuntimeEnvironment.getApplication()).saveCameraSettings(settings);
        CameraListNewActivity activity = start(42, -1);
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.cameras_rv);
        assertEquals("[Gate PTZ, Yard, Garage, Kitchen]", titles(rv).toString());

        // Pull the list down and let go: the list is loaded again.
        RecyclerRefreshLayout srl = (RecyclerRefreshLayout) activity.findViewById(R.id.camera_refresh_layout);
        // A reload is detected by the adapter object being replaced, so the current one is kept
        // for the identity comparison in the wait below.
        final RecyclerView.Adapter before = rv.getAdapter();
        long t = SystemClock.uptimeMillis();
        // The drag runs from y 20 to 420 in seven moves of 60 pixels with rising event times, and
        // the up comes at 500 ms; the wait below requires the layout to treat this 400 pixel pull
        // as a refresh.
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 420; y += 60) {
            srl.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter() != before;
            }
        });
        // The reload keeps all four cameras.
        assertEquals(4, titles(rv).size());

        // Search filters by name on submit; no match keeps the list and says so.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.cameras_toolbar);
        Menu menu = toolbar.getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.cameras_menu_search).getActionView();
        // Passing true submits the query; "ga" matches both Gate PTZ and Garage, so filtering is
        // by a case-insensitive substring of the name.
        search.setQuery("ga", true);
        assertEquals("[Gate PTZ, Garage]", titles(rv).toString());
        // "porch" matches nothing, so the toast appears and the adapter keeps the two rows of the
        // previous filter instead of being emptied.
        search.setQuery("porch", true);
        assertEquals("No cameras found", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rv.getAdapter().getItemCount());

        // Grid toggle: two columns, saved, and a new screen opens in grid.
        menu.performIdentifierAction(R.id.cameras_menu_change_view, 0);
        // The list always uses a GridLayoutManager, and the toggle changes only its span count
        // between 1 and 2.
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertTrue(PreferencesController.getInstance(activity).loadCameraSettings().isGrid_view());
        // A second activity for the same user reads the saved flag and opens with two columns.
        RecyclerView rv2 = (RecyclerView) start(42, -1).findViewById(R.id.cameras_rv);
        assertEquals(2, ((GridLayoutManager) rv2.getLayoutManager()).getSpanCount());
        menu.performIdentifierAction(R.id.cameras_menu_change_view, 0);
        assertEquals(1, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertFalse(PreferencesController.getInstance(activity).loadCameraSettings().isGrid_view());

        // The balance panel opens over the toolbar with the service's balance, then slides away.
        menu.performIdentifierAction(R.id.cameras_menu_balance, 0);
        // The panel is the balance text's parent, so its visibility and translation stand for the
        // whole sliding panel.
        final TextView balance = (TextView) activity.findViewById(R.id.balance_text);
        final View panel = (View) balance.getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel is visible at once, but the text becomes visible only later, so the balance
        // text is read after this wait.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return balance.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Balance: 25.00 UZS", balance.getText().toString());
        // The paused main looper advances virtual time. After one second the slide-in has ended at
        // translation zero, and three more seconds bring the panel to GONE.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(0f, panel.getTranslationY(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        // A tap on a row opens the camera.
        assertEquals("[Gate PTZ, Garage]", titles(rv).toString());
        rv.getChildAt(1).performClick();
        // CameraView is started with the tapped camera as a Parcelable under camera_object and the
        // owner id under user_id. The default of 0 would show that the extra was missing.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraView.class.getName(), opened.getComponent().getClassName());
        assertEquals("Garage", ((CameraInfo) opened.getParcelableExtra("camera_object")).getName());
        assertEquals(42, opened.getIntExtra("user_id", 0));
    }

    @Test
    public void subUserSeesOnlyItsCameras() {
        // Sub-user 7 of user 42 gets only Yard and Kitchen, a subset of the owner's four cameras
        // in the same order.
        CameraListNewActivity activity = start(42, 7);
        assertEquals("[Yard, Kitchen]", titles((RecyclerView) activity.findViewById(R.id.cameras_rv)).toString());
    }

    /** An account the service no longer knows: its error ends the loading with the empty row. */
    @Test
    public void errorStatusEndsTheLoading() {
        // User 99 gets an error status. The adapter then holds a single row, the empty one, and
        // the latest dialog is dismissed, so the loading does not hang.
        CameraListNewActivity activity = start(99, -1);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.cameras_rv)).getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the camera screen as sign-in does and waits for the list. */
    private static CameraListNewActivity start(int id, int sub) {
        // The service is set up before the activity is built, because setup already starts the
        // list request.
        Host.service();
        // sub_user -1 opens the owner's own list, while 7 opens a sub-user's list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraListNewActivity.class)
                .putExtra("user_id", id).putExtra("sub_user", sub);
        CameraListNewActivity activity = Robolectric.buildActivity(CameraListNewActivity.class, intent).setup().get();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.cameras_rv);
        // The tests treat the adapter's presence as the end of loading, so every assert after
        // start reads a loaded list.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter() != null;
            }
        });
        return activity;
    }

    private static List<String> titles(RecyclerView rv) {
        // RecyclerView creates and binds child views only during layout, so the window is measured
        // and laid out first; without this, getChildCount would be 0.
        View root = rv.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> out = new ArrayList<>();
        // Only rows that are laid out are read, so the result is what the 800 pixel tall window
        // shows.
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.camera_one_item_title)).getText().toString());
        }
        return out;
    }
}
