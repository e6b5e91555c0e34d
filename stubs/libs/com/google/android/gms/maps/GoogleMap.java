package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap: keeps the camera (target and zoom), the markers,
 * the open info window and the listeners. Its {@link MapView} shows it and turns taps and drags
 * into the calls below.
 */
public class GoogleMap {
    /** Zoom the map starts at: the whole world in view. */
    static final float DEFAULT_ZOOM = 2f;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        /** True consumes the click; false lets the map open the marker's info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to ask {@link #getInfoContents}. */
        View getInfoWindow(Marker marker);

        /** The contents of a default frame, or null for the default window. */
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = DEFAULT_ZOOM;
    private Marker infoWindowMarker;

    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return CameraPosition.fromLatLngZoom(target, zoom);
    }

    /** The stand-in has no location source: nothing to turn on. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.onMarkersChanged();
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /**
     * Called by {@link Marker#showInfoWindow()}. Builds the window from the adapter (window, else
     * contents in a frame); without either, a marker with a title gets the default window and one
     * without gets none. Another marker's open window is closed first.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) return;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) window = view.frameInfoContents(contents);
            }
        }
        if (window == null) {
            if (marker.getTitle() == null) return;
            window = view.defaultInfoWindow(marker);
        }
        if (infoWindowMarker != null && infoWindowMarker != marker) closeInfoWindow();
        infoWindowMarker = marker;
        view.showInfoWindow(marker, window);
    }

    /** Called by {@link Marker#remove()}. */
    public void removeMarker(Marker marker) {
        if (!markers.remove(marker)) return;
        if (marker == infoWindowMarker) closeInfoWindow();
        view.onMarkersChanged();
    }

    List<Marker> getMarkers() {
        return markers;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** A tap on a marker: the click listener first, then the info window unless it consumed it. */
    void onMarkerTapped(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) closeInfoWindow();
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        // An unconsumed click only opens the info window here; the library also moves the camera
        // to centre the marker.
        if (!consumed) showInfoWindow(marker);
    }

    void onInfoWindowTapped(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** A tap on the map itself closes the open info window. */
    void onMapTapped() {
        if (infoWindowMarker != null) closeInfoWindow();
    }

    private void closeInfoWindow() {
        Marker closed = infoWindowMarker;
        infoWindowMarker = null;
        view.hideInfoWindow();
        if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(closed);
    }

    /** Moves the camera (from a drag or the zoom buttons) and reports the move. */
    void moveCamera(LatLng newTarget, float newZoom) {
        target = newTarget;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        view.onCameraChanged();
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    /** The gesture that moved the camera has ended. */
    void cameraStopped() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }
}
