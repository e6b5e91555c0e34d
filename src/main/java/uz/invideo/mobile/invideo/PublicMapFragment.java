/*
 * Shows public cameras on a Google map with clustering and a horizontal bottom-sheet list of
 * cameras. onCreateView starts two asynchronous paths at once. One is the map: getMapAsync leads
 * to onMapReady, which builds the cluster manager. The other is the network request for the camera
 * list, whose result arrives as a GET_PUBLIC_CAMERAS message on UIHandler. Either may finish
 * first, so both the handler and onMapReady redraw markers from the shared publics list. Tapping a
 * cluster fills selectedPublics and opens the sheet; tapping a single marker opens an info window
 * whose click, like a list item click, starts CameraView.
 */
package uz.invideo.mobile.invideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.api.pojo.CameraInfo;
import uz.invideo.mobile.invideo.api.pojo.PublicCamera;
import uz.invideo.mobile.invideo.map.AbstractMarker;
import uz.invideo.mobile.invideo.map.CameraMarker;
import uz.invideo.mobile.invideo.map.OwnIconRendered;
import uz.invideo.mobile.invideo.utils.adapters.ClusterListAdapter;
import uz.invideo.mobile.invideo.utils.adapters.OnClickListener;

public class PublicMapFragment extends Fragment implements OnMapReadyCallback {
    private MapView mMap;
    /**
     * Created in onMapReady and null until then, which the GET_PUBLIC_CAMERAS case checks for.
     */
    private ClusterManager clusterManager;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * The single marker last tapped; the info window adapter and the info window click both read
     * it, and do nothing useful while it is null or not a CameraMarker.
     */
    private AbstractMarker chooseMarker;
    /**
     * Every camera from the last successful response; null until it arrives, or if the response
     * body was null.
     */
    private List<PublicCamera> publics;
    /**
     * Cameras of the last tapped cluster, rebuilt on each cluster click; list positions in
     * onClickListener are looked up here.
     */
    private List<PublicCamera> selectedPublics = new ArrayList<>();
    private ClusterListAdapter adapter;
    private final static int GET_PUBLIC_CAMERAS = 1;
    private final static int REFRESH_UI = 2;
    private final static int MAP_MOVING_RENDER = 3;
    /**
     * Created on the main thread during field setup, so every case below runs on the main thread
     * once the current callback has returned. Returning false only lets Handler's own empty
     * handleMessage run afterwards.
     */
    private Handler UIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch(message.what){
                case GET_PUBLIC_CAMERAS:
                    publics = (List<PublicCamera>) message.obj;
                    // The list shows every camera first; REFRESH_UI later swaps it to one
                    // cluster's cameras.
                    adapter.setCameras(publics);
                    adapter.notifyDataSetChanged();
                    // Before the map is ready there is no cluster manager; onMapReady draws them.
                    if (clusterManager == null) break;
                    // Clearing first keeps a camera from being added twice when the list arrives
                    // again.
                    clusterManager.clearItems();
                    if (publics != null){
                        for (PublicCamera publicCamera : publics){
                            addMarker(publicCamera);
                        }
                    }
                    // Added items are not drawn until cluster() re-runs clustering and rendering.
                    clusterManager.cluster();
                    break;
                case REFRESH_UI:
                    // A cluster with no CameraMarker items leaves the list and the sheet
                    // unchanged.
                    if(selectedPublics.size() > 0){
                        adapter.setCameras(selectedPublics);
                        adapter.notifyDataSetChanged();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                    break;
                // Sent once from onMapReady and on every camera idle. It rebuilds all markers from
                // publics so that the clusters fit the current zoom. clusterManager always exists
                // here, because only onMapReady and the idle listener it registers send this
                // message.
                case MAP_MOVING_RENDER:
                    clusterManager.clearItems();
                    if (publics != null){
                        for (PublicCamera publicCamera : publics){
                            addMarker(publicCamera);
                        }
                    }
                    clusterManager.cluster();
                default:

            }
            return false;
        }
    });
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(int position) {
            // The tapped position is looked up in selectedPublics.
            PublicCamera selected = selectedPublics.get(position);
            // CameraView receives only the devcode and name, wrapped in CameraInfo under the
            // camera_object extra.
            CameraInfo camera = new CameraInfo(selected.getDevcode(), selected.getName());
            Intent intent = new Intent(getContext(), CameraView.class);
            intent.putExtra("camera_object", camera);
            startActivity(intent);
        }

        @Override
        public void onLongClick(int position) {

        }
    };
    /**
     * Two-pass info window flag. While true, getInfoWindow loads the thumbnail with a callback
     * that re-shows the window; InfoWindowImageLoader sets it false just before that re-show.
     */
    private boolean isFirstTimeShow = true;
    /**
     * True from a single-marker tap until its info window closes. While true, camera idle skips
     * the marker rebuild, which would clear and re-create the markers under the open window.
     */
    private boolean isInfoWindowOpened = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_map, container, false);
        // Without Play Services nothing below runs: the view is returned with no map, adapter or
        // request, and a resolvable problem shows the Play Services error dialog.
        if (isGooglePlayServicesAvailable(getActivity())){
            mMap = (MapView) view.findViewById(R.id.map_map);
            // The MapView lifecycle is driven by hand: created with no saved state and resumed at
            // once, with only onDestroy forwarded later.
            mMap.onCreate(null);
            mMap.onResume();
            mMap.getMapAsync(this);
            toolbarInit(view);
            // The request starts before the adapter exists. Its result reaches the adapter only
            // through a UIHandler message, handled after this method and bottomSheetInitiated have
            // finished.
            loadPublicCameras();
            bottomSheetInitiated(view);
        }
        return view;
    }

    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if(status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    private void toolbarInit(View view){
        // Getting the Toolbar object from the layout file
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.map_toolbar);
        toolbar.setTitle(getString(R.string.demo_public_cameras_title));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    private void loadPublicCameras(){
        BasicAPI api = new IPEYEBasicService().createService(BasicAPI.class, true, true);
        Call<List<PublicCamera>> getPublicCameras = api.getPublicCameras();
        // Runs asynchronously. A successful response goes to UIHandler as GET_PUBLIC_CAMERAS;
        // failures and non-2xx responses leave the map and list empty.
        getPublicCameras.enqueue(new Callback<List<PublicCamera>>() {
            @Override
            public void onResponse(Call<List<PublicCamera>> call, Response<List<PublicCamera>> response) {
                if (response.isSuccessful()){
                    List<PublicCamera> publicCameras = response.body();
                    Message message = UIHandler.obtainMessage(GET_PUBLIC_CAMERAS, publicCameras);
                    UIHandler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(Call<List<PublicCamera>> call, Throwable t) {

            }
        });
    }

    private void bottomSheetInitiated(View view) {
        RecyclerView rv =(RecyclerView) view.findViewById(R.id.bottom_sheet_recycler);
        // Horizontal list with LinearSnapHelper, so a fling settles with one card centred.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        SnapHelper helper = new LinearSnapHelper();
        helper.attachToRecyclerView(rv);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        // publics is still null here; the adapter gets its data later from setCameras.
        adapter = new ClusterListAdapter(getContext(), publics, onClickListener);
        rv.setAdapter(adapter);
        // The RecyclerView itself is the bottom sheet, so the layout must give it a bottom sheet
        // behavior inside a CoordinatorLayout.
        bottomSheetBehavior = BottomSheetBehavior.from(rv);
        // Starts hidden; only REFRESH_UI expands it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setHideable(true);
    }

    private void addMarker(PublicCamera camera){
        try {
            // Coordinates arrive as strings; for example "41.3" and "69.2" parse to one marker
            // position.
            Double lat = Double.parseDouble(camera.getLat());
            Double lng = Double.parseDouble(camera.getLon());
            clusterManager.addItem(new CameraMarker(getContext(), camera, camera.getName(), lat, lng));
        } catch (NumberFormatException e) {
            // Empty or non-numeric coordinates: the camera gets no marker.
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        UiSettings mapUI = googleMap.getUiSettings();
        mapUI.setMapToolbarEnabled(false);
        // Built here because it needs the GoogleMap; from now on GET_PUBLIC_CAMERAS can draw
        // markers.
        clusterManager = new ClusterManager(getContext(), googleMap);
        // Single-marker windows are built from chooseMarker, not from the marker argument.
        // Returning null falls back to the map's default window.
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View v;
                if (chooseMarker != null) {
                    v = getLayoutInflater().inflate(R.layout.view_marker_window_info, null);
                } else {
                    return null;
                }
                if(chooseMarker instanceof CameraMarker){
                    RoundedImageView thumb = (RoundedImageView) v.findViewById(R.id.marker_info_thumb);
                    TextView name = (TextView) v.findViewById(R.id.marker_info_title);
                    // First pass: load with InfoWindowImageLoader, which re-shows the window on
                    // success. The map draws an info window as a static image, so the loaded
                    // thumbnail appears only after that re-show.
                    if (isFirstTimeShow){
                        Picasso.with(getContext()).load(((CameraMarker)chooseMarker).getCamera().getThumbURL())
                                .placeholder(R.drawable.invideo_placeholder)
                                .into(thumb,new InfoWindowImageLoader(marker));
                    }else{
                        // Second pass, reached through that re-show: reset the flag for the next
                        // marker and load without a callback, so the window is not re-shown in a
                        // loop.
                        isFirstTimeShow = true;
                        Picasso.with(getContext()).load(((CameraMarker)chooseMarker).getCamera().getThumbURL())
                                .placeholder(R.drawable.invideo_placeholder)
                                .into(thumb);
                    }
                    name.setText(((CameraMarker)chooseMarker).getCamera().getName());
                } else {
                    return null;
                }
                return v;
            }
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        clusterManager.setRenderer(new OwnIconRendered(getContext(), googleMap, clusterManager));
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<AbstractMarker>() {
            @Override
            public boolean onClusterItemClick(AbstractMarker abstractMarker) {
                // Remembers the tapped marker for the info window; returning false keeps the
                // default handling that opens the window.
                chooseMarker=abstractMarker;
                isInfoWindowOpened = true;
                return false;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<AbstractMarker>() {
            @Override
            public boolean onClusterClick(Cluster<AbstractMarker> cluster) {
                // Replaces the selection with the cluster's CameraMarker cameras, then lets
                // REFRESH_UI show them in the sheet.
                selectedPublics.clear();
                for (AbstractMarker markers : cluster.getItems()){
                    if (markers instanceof CameraMarker) selectedPublics.add(((CameraMarker) markers).getCamera());
                }
                UIHandler.sendEmptyMessage(REFRESH_UI);
                return false;
            }
        });
        // The cluster manager receives marker clicks, and the marker manager chooses the info
        // window adapter by marker collection, so the adapter set above is the one used.
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Opens CameraView for the remembered marker, the same way a list click does.
                if (chooseMarker != null && chooseMarker instanceof CameraMarker){
                    CameraInfo camera = new CameraInfo(((CameraMarker)chooseMarker).getCamera().getDevcode(), ((CameraMarker)chooseMarker).getCamera().getName());
                    Intent intent = new Intent(getContext(), CameraView.class);
                    intent.putExtra("camera_object", camera);
                    startActivity(intent);
                }
            }
        });
        googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                isInfoWindowOpened = false;
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (!isInfoWindowOpened) {
                    UIHandler.sendEmptyMessage(MAP_MOVING_RENDER);
                }
            }
        });
        // Draws the cameras that arrived before the map was ready.
        UIHandler.sendEmptyMessage(MAP_MOVING_RENDER);
    }

    /**
     * Picasso callback for the first info window pass. On error nothing is re-shown and
     * isFirstTimeShow stays true.
     */
    private class InfoWindowImageLoader implements com.squareup.picasso.Callback{
        private Marker marker;
        InfoWindowImageLoader(Marker marker){
            this.marker = marker;
        }
        @Override
        public void onSuccess() {
            isFirstTimeShow = false;
            marker.showInfoWindow();
        }

        @Override
        public void onError() {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every menu item without acting on it.
        return true;
    }

    @Override
    public void onDestroy() {
        // mMap is null when Play Services were missing, since onCreateView then never assigned it.
        if (mMap != null) mMap.onDestroy();
        super.onDestroy();
    }
}
