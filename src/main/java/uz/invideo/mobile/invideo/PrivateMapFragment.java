/*
 * Shows on a Google map the cameras listed by the API for the id and sub_id passed to newInstance,
 * clustered, with a swipeable bottom sheet listing cameras. onCreateView checks Play Services,
 * starts the camera-list request and sets up the MapView, toolbar and bottom sheet. Results and
 * map events go through UIHandler as messages: CAMERAS_LIST turns the response into PublicCamera
 * items, and GET_PRIVATE_CAMERAS or MAP_MOVING_RENDER redraws the markers. onMapReady creates the
 * ClusterManager that marker drawing needs. A cluster tap fills selectedPrivates for the bottom
 * sheet, a single-marker tap sets chooseMarker for the info window, and tapping either opens
 * CameraView.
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

public class PrivateMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Public key for an intent extra; this class does not read or write it.
     */
    public static final String EXTRA_PRIVATE_CAMERAS_LIST = "extra_cameras_list";
    /**
     * Message codes for UIHandler; each case in handleMessage handles one of them.
     */
    private static final int GET_PRIVATE_CAMERAS = 1;
    private static final int REFRESH_UI = 2;
    private static final int MAP_MOVING_RENDER = 3;
    private static final int CAMERAS_LIST = 4;
    /**
     * Cameras with both coordinates present, rebuilt on each CAMERAS_LIST; stays null until the
     * first response arrives.
     */
    private List<PublicCamera> privates;
    /**
     * Cameras of the last tapped cluster; the bottom-sheet click listener indexes into this list.
     */
    private List<PublicCamera> selectedPrivates = new ArrayList<>();
    private BottomSheetBehavior bottomSheetBehavior;
    private MapView mMap;
    /**
     * Last single marker tapped, which the info window adapter and its click listener read.
     */
    private AbstractMarker chooseMarker;
    private ClusterManager clusterManager;
    private ClusterListAdapter adapter;
    private int id, sub_id;

    /**
     * Both values travel in the arguments Bundle, so they survive fragment re-creation; pass -1 as
     * sub_id to request the list without a sub id.
     */
    public static PrivateMapFragment newInstance(int id, int sub_id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("sub_id", sub_id);
        PrivateMapFragment fragment = new PrivateMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With a null bundle both fields keep their default 0, so loadCamerasList takes the sub-id
     * request, since 0 differs from -1.
     */
    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            id = bundle.getInt("id");
            sub_id = bundle.getInt("sub_id");
        }
    }

    /**
     * Last list received from the API, kept after loadPrivateCameras copies it into privates.
     */
    private List<CameraInfo> cameras;

    /**
     * All list and marker updates go through this handler, so they run one at a time on its looper
     * rather than inside network or map callbacks.
     */
    private Handler UIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GET_PRIVATE_CAMERAS:
                    adapter.setCameras(privates);
                    adapter.notifyDataSetChanged();
                    // Before the map is ready there is no cluster manager; onMapReady draws them.
                    if (clusterManager == null) break;
                    clusterManager.clearItems();
                    if (privates != null) {
                        for (PublicCamera camera : privates) {
                            addMarker(camera);
                        }
                    }
                    clusterManager.cluster();
                    break;
                // An empty cluster selection leaves the adapter and the sheet as they were.
                case REFRESH_UI:
                    if (selectedPrivates.size() > 0) {
                        adapter.setCameras(selectedPrivates);
                        adapter.notifyDataSetChanged();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                    break;
                case MAP_MOVING_RENDER:
                    // No null check is needed here, because this message is only sent from
                    // onMapReady and its idle listener, after clusterManager is set.
                    clusterManager.clearItems();
                    if (privates != null) {
                        for (PublicCamera camera : privates) {
                            addMarker(camera);
                        }
                    }
                    clusterManager.cluster();
                    break;
                case CAMERAS_LIST:
                    // Only cameras with both coordinates are kept; the rest never reach the map, nor
                    // do coordinates that are not numbers (see addMarker).
                    cameras = (List<CameraInfo>) msg.obj;
                    loadPrivateCameras(cameras);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, with no action taken.
        return true;
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(int pos) {
            // pos is taken as an index into selectedPrivates, the list the sheet shows after a
            // cluster tap.
            PublicCamera camera = selectedPrivates.get(pos);
            CameraInfo info = new CameraInfo(camera.getDevcode(), camera.getName());
            Intent intent = new Intent(getContext(), CameraView.class);
            intent.putExtra("camera_object", info);
            startActivity(intent);
        }

        @Override
        public void onLongClick(int pos) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_map, container, false);
        readBundle(getArguments());
        // If Play Services is missing, none of the setup below runs and the bare layout is
        // returned, so mMap stays null.
        if (isGooglePlayServicesAvailable(this.getActivity())) {
            loadCamerasList();
            mMap = rootView.findViewById(R.id.map_map);
            // The MapView is not driven by the fragment's lifecycle; it is created and resumed
            // here by hand, and only onDestroy is forwarded later.
            mMap.onCreate(null);
            mMap.onResume();
            mMap.getMapAsync(this);
            toolbarInit(rootView);
            bottomSheetInitiated(rootView);
        }
        return rootView;
    }

    /**
     * A resolvable status shows the platform error dialog before returning false; an unresolvable
     * one returns false silently.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    private void loadCamerasList() {
        BasicAPI api = new IPEYEBasicService().createService(BasicAPI.class, true, true);
        Call<List<CameraInfo>> call;
        // Example: newInstance(5, -1) calls getCamerasList(5), while newInstance(5, 2) calls
        // getCamerasListSub(5, 2).
        if (sub_id != -1) {
            call = api.getCamerasListSub(id, sub_id);
        } else {
            call = api.getCamerasList(id);
        }
        call.enqueue(new Callback<List<CameraInfo>>() {
            @Override
            public void onResponse(Call<List<CameraInfo>> call, Response<List<CameraInfo>> response) {
                // An unsuccessful response or a failure leaves the map and the list empty, with no
                // retry.
                if (response.isSuccessful()) {
                    // The body is handed to UIHandler rather than used here, so the list is built
                    // in the same place as every other UI update.
                    Message msg = UIHandler.obtainMessage(CAMERAS_LIST, response.body());
                    UIHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Call<List<CameraInfo>> call, Throwable t) {

            }
        });
    }

    private void toolbarInit(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.map_toolbar);
        toolbar.setTitle(getString(R.string.map));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    /**
     * Each call replaces privates with a new list instead of adding to it, so a repeated response
     * does not duplicate markers.
     */
    private void loadPrivateCameras(List<CameraInfo> cameras) {
        privates = new ArrayList<>();
        for (CameraInfo camera : cameras) {
            // Coordinates are strings and are parsed in addMarker, which leaves out a camera whose
            // values are not numbers.
            if (camera.getLatitude() != null && camera.getLongitude() != null) {
                privates.add(new PublicCamera(camera.getDevcode(),
                        camera.getName(), camera.getUrl(), camera.getLatitude(), camera.getLongitude(), camera.getPosterURL(1)));
            }
        }
        // This message refreshes the adapter and, once the map is ready, redraws the markers.
        UIHandler.sendEmptyMessage(GET_PRIVATE_CAMERAS);
    }

    private void bottomSheetInitiated(View rootView) {
        RecyclerView rv = rootView.findViewById(R.id.bottom_sheet_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        SnapHelper helper = new LinearSnapHelper();
        helper.attachToRecyclerView(rv);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        // privates is normally still null here, since the request is asynchronous;
        // GET_PRIVATE_CAMERAS later gives the adapter the real list.
        adapter = new ClusterListAdapter(getContext(), privates, onClickListener);
        rv.setAdapter(adapter);
        // The sheet behaviour is attached to the RecyclerView itself, so its layout parameters
        // must carry a BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(rv);
        // The sheet starts hidden and is only expanded when a cluster tap selects cameras.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setHideable(true);
    }


    /**
     * Example: lat "41.31" and lon "69.24" become doubles 41.31 and 69.24 for the CameraMarker.
     */
    private void addMarker(PublicCamera item) {
        try {
            Double lat = Double.parseDouble(item.getLat());
            Double lon = Double.parseDouble(item.getLon());
            clusterManager.addItem(new CameraMarker(getContext(), item, item.getName(), lat, lon));
        } catch (NumberFormatException e) {
            // Empty or non-numeric coordinates: the camera gets no marker.
        }
    }

    /**
     * Guards against endless reloads. The first render loads the thumbnail with a callback that
     * clears this flag and re-shows the window. The second render sees false, sets it back to true
     * and loads without a callback, so it does not trigger another re-show.
     */
    private boolean isFirstTimeShow = true;
    /**
     * True between a single-marker tap and the info window closing; while true, idle map moves do
     * not re-cluster.
     */
    private boolean isInfoWindowOpened = false;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        clusterManager = new ClusterManager(getContext(), googleMap);
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View v = null;
                // Returning null falls back to getInfoContents, which also returns null, so the
                // map shows its default window.
                if (chooseMarker != null) {
                    v = getLayoutInflater().inflate(R.layout.view_marker_window_info, null);
                    if (chooseMarker instanceof CameraMarker) {
                        RoundedImageView thumb = v.findViewById(R.id.marker_info_thumb);
                        TextView name = v.findViewById(R.id.marker_info_title);
                        if (isFirstTimeShow) {
                            // Re-show the window once the thumbnail has loaded
                            Picasso.with(getContext()).load(((CameraMarker) chooseMarker).getCamera().getThumbURL())
                                    .placeholder(R.drawable.invideo_placeholder).into(thumb, new InfoWindowImageLoader(marker));
                        } else {
                            isFirstTimeShow = true;
                            Picasso.with(getContext()).load(((CameraMarker) chooseMarker).getCamera().getThumbURL())
                                    .placeholder(R.drawable.invideo_placeholder).into(thumb);
                        }
                        name.setText(((CameraMarker) chooseMarker).getCamera().getName());
                    } else {
                        // Non-camera markers get the default window as well.
                        v = null;
                    }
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
                // Returning false keeps the default marker behaviour, which opens the info window
                // this adapter builds.
                chooseMarker = abstractMarker;
                isInfoWindowOpened = true;
                return false;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<AbstractMarker>() {
            @Override
            public boolean onClusterClick(Cluster<AbstractMarker> cluster) {
                // The selection is rebuilt for each cluster tap; markers that are not CameraMarker
                // are left out of it.
                selectedPrivates.clear();
                for (AbstractMarker marker : cluster.getItems()) {
                    if (marker instanceof CameraMarker)
                        selectedPrivates.add(((CameraMarker) marker).getCamera());
                }
                UIHandler.sendEmptyMessage(REFRESH_UI);
                return false;
            }
        });
        // Routing the map's info window requests through the marker manager lets the adapter set
        // on the marker collection above take effect.
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Opens the camera for the last tapped marker, passing only its devcode and name
                // to CameraView.
                if (chooseMarker != null) {
                    if (chooseMarker instanceof CameraMarker) {
                        CameraInfo info = new CameraInfo(
                                ((CameraMarker) chooseMarker).getCamera().getDevcode(),
                                ((CameraMarker) chooseMarker).getCamera().getName());
                        Intent intent = new Intent(getContext(), CameraView.class);
                        intent.putExtra("camera_object", info);
                        startActivity(intent);
                    }
                }
            }
        });
        googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                isInfoWindowOpened = false;
            }
        });
        // Marker taps go to the ClusterManager, which decides between the cluster and item
        // listeners above.
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Re-clustering clears and re-adds every item, so it is skipped while a window is
                // open to avoid rebuilding the marker under it.
                if (!isInfoWindowOpened)
                    UIHandler.sendEmptyMessage(MAP_MOVING_RENDER);
            }
        });
        // Draws the cameras that arrived before the map was ready.
        UIHandler.sendEmptyMessage(MAP_MOVING_RENDER);
    }

    @Override
    public void onDestroy() {
        // mMap is null when Play Services was unavailable, hence the check.
        if (mMap != null) mMap.onDestroy();
        super.onDestroy();
    }

    /**
     * Picasso callback that re-shows the info window once the thumbnail has loaded, because the
     * window is drawn from a snapshot taken before the image arrived.
     */
    private class InfoWindowImageLoader implements com.squareup.picasso.Callback {
        private Marker marker;

        InfoWindowImageLoader(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onSuccess() {
            // Cleared before showInfoWindow, which calls getInfoWindow again, so that second
            // render takes the branch with no callback.
            isFirstTimeShow = false;
            marker.showInfoWindow();
        }

        @Override
        public void onError() {

        }
    }
}
