/*
 * Gives the clustering library the position it asks each item for, built once from latitude and
 * longitude. Also keeps a title for the renderer; subclasses add what the point stands for.
 */
package uz.invideo.mobile.invideo.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A titled point that the maps' ClusterManager groups; the renderer shows the title on the
 * marker.
 */
public abstract class AbstractMarker implements ClusterItem {
    /**
     * Created in the constructor, so getPosition returns the same object on every call.
     */
    private final LatLng position;
    private final String title;

    protected AbstractMarker(String title, double latitude, double longitude) {
        this.title = title;
        this.position = new LatLng(latitude, longitude);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
