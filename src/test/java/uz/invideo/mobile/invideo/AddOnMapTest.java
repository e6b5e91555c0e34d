package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.Callable;

import standin.VideoService;

/**
 * Job 14: from a camera's screen, "add to map" opens the map; panning it shows the geocoded
 * address of the centre, and Done stores the centre, the address and the public flag with the
 * camera. Runs its own video service, since it changes a camera.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnMapTest {

    private VideoService service;

    @Before
    public void setUp() {
        service = VideoService.start(0);
        service.pointAppHere();
    }

    @After
    public void tearDown() {
        service.stop();
        Host.service();
    }

    @Test
    public void panShowsAddressAndDoneStoresCoordinates() {
        final AddOnMapActivity activity = Robolectric.buildActivity(AddOnMapActivity.class, addToMapIntent("Garage"))
                .setup().get();
        final TextView address = (TextView) activity.findViewById(R.id.map_address);
        final View done = activity.findViewById(R.id.map_done_button);
        MapView mapView = (MapView) activity.findViewById(R.id.map_map);
        final GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null;
            }
        });

        // No address yet: Done is not offered.
        assertEquals(View.GONE, done.getVisibility());

        // Drag the map right and down: the centre moves west and north.
        drag(mapView, 100, 100, 160, 220);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return address.getText().length() > 0 && done.getVisibility() == View.VISIBLE;
            }
        });
        LatLng centre = map[0].getCameraPosition().target;
        assertTrue(centre.latitude > 0 && centre.longitude < 0);
        String shown = address.getText().toString();
        assertTrue(shown, shown.endsWith(String.format(Locale.US, "(%.4f, %.4f)", centre.latitude, centre.longitude)));

        activity.findViewById(R.id.map_public_switch).performClick();
        done.performClick();
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("Camera placed on the map: " + shown, ShadowToast.getTextOfLatestToast());
        JsonObject stored = service.camera("us4203");
        assertEquals(String.valueOf(centre.latitude), stored.get("lat").getAsString());
        assertEquals(String.valueOf(centre.longitude), stored.get("lng").getAsString());
        assertEquals(shown, stored.get("address").getAsString());
        assertEquals(1, stored.get("public").getAsInt());
    }

    /** The intent that the camera screen's "add to map" action sends, for the user's camera. */
    private static Intent addToMapIntent(String name) {
        CameraView view = Host.openCamera(name);
        ((Toolbar) view.findViewById(R.id.camera_view_toolbar)).getMenu().performIdentifierAction(R.id.action_addToMap, 0);
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(AddOnMapActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
