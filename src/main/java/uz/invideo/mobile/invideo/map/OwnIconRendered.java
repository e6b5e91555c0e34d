/*
 * Hooks into the clustering library's default renderer. Before each single-item marker is drawn,
 * it sets the camera icon and the item's title. It also decides by item count when points are
 * drawn as one cluster instead.
 */
package uz.invideo.mobile.invideo.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import uz.invideo.mobile.invideo.R;

/**
 * Renderer of the maps' clusters: a single camera gets the camera icon and its name as the
 * marker title; two or more cameras near each other show as one cluster marker.
 */
public class OwnIconRendered extends DefaultClusterRenderer<AbstractMarker> {
    /**
     * Built once per renderer and shared by every single marker.
     */
    private final BitmapDescriptor cameraIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_sec_camera);

    public OwnIconRendered(Context context, GoogleMap map, ClusterManager<AbstractMarker> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(AbstractMarker item, MarkerOptions markerOptions) {
        // Called for single items only; cluster markers keep the default look.
        markerOptions.icon(cameraIcon).title(item.getTitle());
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<AbstractMarker> cluster) {
        // A cluster of size 1 draws the item's own marker; 2 or more draw one cluster marker.
        return cluster.getSize() > 1;
    }
}
