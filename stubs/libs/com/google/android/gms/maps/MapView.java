package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' MapView. Draws no tiles: each marker is a plain tappable
 * label (a TextView with the marker's title, or its content description when it has no title,
 * and its icon above) placed by its offset from the camera target, at 256 dp per 360 degrees
 * at zoom 0, doubling per zoom level. A tap on a label is a marker tap; a tap on the open info
 * window is an info window click; a tap elsewhere closes the window. Dragging pans the camera
 * (move listener on every step, idle listener on release); the "+" and "-" buttons zoom by one
 * level (move, then idle).
 */
public class MapView extends FrameLayout {
    private static final float WORLD_SIZE_DP = 256f;

    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Marker, TextView> labels = new LinkedHashMap<>();
    private LinearLayout zoomControls;
    private View infoWindow;
    private Marker infoWindowMarker;
    private int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(0xFFE8E4DA);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        zoomControls = new LinearLayout(getContext());
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomButton("+", 1f));
        zoomControls.addView(zoomButton("-", -1f));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        int margin = dp(8);
        lp.setMargins(margin, margin, margin, margin);
        addView(zoomControls, lp);
    }

    private Button zoomButton(String text, final float step) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraPosition position = map.getCameraPosition();
                map.moveCamera(position.target, position.zoom + step);
                map.cameraStopped();
            }
        });
        return button;
    }

    /** Nothing to restore: the map's state lives in its GoogleMap. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Nothing to resume: the stand-in draws no tiles and follows no location. */
    public void onResume() {
    }

    /** Nothing to release: the stand-in holds no tiles or location updates. */
    public void onDestroy() {
    }

    /** Hands this view's map to the callback from the main thread's queue. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    // ---- what GoogleMap tells the view ----

    void onMarkersChanged() {
        List<Marker> markers = map.getMarkers();
        Iterator<Map.Entry<Marker, TextView>> it = labels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Marker, TextView> entry = it.next();
            if (!markers.contains(entry.getKey())) {
                removeView(entry.getValue());
                it.remove();
            }
        }
        for (Marker marker : markers) {
            if (!labels.containsKey(marker)) {
                TextView label = newLabel(marker);
                labels.put(marker, label);
                addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }
        if (infoWindow != null) infoWindow.bringToFront();
        zoomControls.bringToFront();
        requestLayout();
    }

    void onCameraChanged() {
        requestLayout();
        invalidate();
    }

    void showInfoWindow(final Marker marker, View window) {
        hideInfoWindow();
        FrameLayout frame = new FrameLayout(getContext()) {
            // The window is a picture of the adapter's view: its children get no touches.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        frame.addView(window);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onInfoWindowTapped(marker);
            }
        };
        setClickListenerOnTree(frame, click);
        infoWindow = frame;
        infoWindowMarker = marker;
        addView(frame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        zoomControls.bringToFront();
        requestLayout();
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
            requestLayout();
        }
    }

    View frameInfoContents(View contents) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.WHITE);
        frame.setPadding(dp(8), dp(8), dp(8), dp(8));
        frame.addView(contents);
        return frame;
    }

    View defaultInfoWindow(Marker marker) {
        TextView text = new TextView(getContext());
        text.setBackgroundColor(Color.WHITE);
        text.setTextColor(Color.BLACK);
        text.setPadding(dp(8), dp(8), dp(8), dp(8));
        text.setText(marker.getTitle());
        return text;
    }

    private TextView newLabel(final Marker marker) {
        TextView label = new TextView(getContext());
        String text = marker.getTitle() != null ? marker.getTitle() : marker.getContentDescription();
        label.setText(text != null ? text : "");
        label.setContentDescription(marker.getContentDescription() != null
                ? marker.getContentDescription() : marker.getTitle());
        label.setTextColor(Color.BLACK);
        label.setGravity(Gravity.CENTER);
        label.setMinWidth(dp(24));
        label.setMinHeight(dp(24));
        label.setBackgroundColor(0xCCFFFFFF);
        label.setPadding(dp(4), dp(2), dp(4), dp(2));
        if (marker.getIcon() != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(getContext(), marker.getIcon().getResourceId()), null, null);
        }
        label.setTag(marker);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onMarkerTapped(marker);
            }
        });
        return label;
    }

    private static void setClickListenerOnTree(View view, OnClickListener listener) {
        view.setOnClickListener(listener);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setClickListenerOnTree(group.getChildAt(i), listener);
            }
        }
    }

    // ---- projection and layout ----

    private double pixelsPerDegree() {
        float density = getResources().getDisplayMetrics().density;
        return WORLD_SIZE_DP * density * Math.pow(2, map.getCameraPosition().zoom) / 360.0;
    }

    /** Screen x of a point, relative to this view. */
    private int screenX(LatLng point) {
        double dLng = point.longitude - map.getCameraPosition().target.longitude;
        dLng = ((dLng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return (int) Math.round(getWidth() / 2.0 + dLng * pixelsPerDegree());
    }

    /** Screen y of a point, relative to this view. */
    private int screenY(LatLng point) {
        double dLat = point.latitude - map.getCameraPosition().target.latitude;
        // Latitude maps linearly to screen y in this stub, while Google Maps uses the Mercator
        // projection, which stretches latitudes more the farther they are from the equator.
        return (int) Math.round(getHeight() / 2.0 - dLat * pixelsPerDegree());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A label's bottom centre sits on its marker's point; the window sits on top of the label.
        for (Map.Entry<Marker, TextView> entry : labels.entrySet()) {
            TextView label = entry.getValue();
            int x = screenX(entry.getKey().getPosition());
            int y = screenY(entry.getKey().getPosition());
            int w = label.getMeasuredWidth();
            label.layout(x - w / 2, y - label.getMeasuredHeight(), x - w / 2 + w, y);
        }
        if (infoWindow != null) {
            TextView label = labels.get(infoWindowMarker);
            int x = screenX(infoWindowMarker.getPosition());
            int y = screenY(infoWindowMarker.getPosition()) - (label != null ? label.getMeasuredHeight() : 0);
            int w = infoWindow.getMeasuredWidth();
            infoWindow.layout(x - w / 2, y - infoWindow.getMeasuredHeight(), x - w / 2 + w, y);
        }
    }

    // ---- gestures ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only one-finger drags and taps are read here, whereas Google Maps also zooms on pinch
        // and double tap.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // A drag that starts on a label or window still pans the map.
                if (!dragging && beyondSlop(ev)) dragging = true;
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && beyondSlop(ev)) dragging = true;
                if (dragging) panTo(ev);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    panTo(ev);
                    dragging = false;
                    map.cameraStopped();
                } else {
                    map.onMapTapped();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.cameraStopped();
                }
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = lastX = ev.getX();
        downY = lastY = ev.getY();
        dragging = false;
    }

    private boolean beyondSlop(MotionEvent ev) {
        return Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
    }

    /** Content follows the finger: dragging right moves the target west, down moves it north. */
    private void panTo(MotionEvent ev) {
        float dx = ev.getX() - lastX;
        float dy = ev.getY() - lastY;
        lastX = ev.getX();
        lastY = ev.getY();
        if (dx == 0 && dy == 0) return;
        CameraPosition position = map.getCameraPosition();
        double ppd = pixelsPerDegree();
        LatLng target = new LatLng(position.target.latitude + dy / ppd,
                position.target.longitude - dx / ppd);
        map.moveCamera(target, position.zoom);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
