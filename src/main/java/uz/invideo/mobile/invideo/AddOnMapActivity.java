/*
 * Lets the user pan a map to a spot and then send its coordinates, a reverse-geocoded address and
 * a public flag for one camera to the server. onCreate first checks Play Services and finishes the
 * activity if they are missing; otherwise it requests the map and reads the camera and user id
 * from the intent. When the map moves, the Done button is hidden. When the map settles, the centre
 * point is stored and an address lookup is sent. Only a reply for the latest centre fills in the
 * address and shows Done again. Done posts the stored values and closes the activity on success.
 */
package uz.invideo.mobile.invideo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import uz.invideo.mobile.invideo.api.AcceptLanguageHeaderInterceptor;
import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.api.pojo.CameraInfo;

public class AddOnMapActivity extends AppCompatActivity implements OnMapReadyCallback{
    /**
     * Null until onMapReady runs. It is read only by the idle listener, which is registered after
     * the field is set.
     */
    private GoogleMap mMap;
    private TextView mAddressText;
    private Button mDoneButton;
    private SwitchCompat mPublicSwitch;

    /**
     * Updated at each idle after a move, before the address reply arrives. Until the first such
     * idle, both coordinates are 0.0.
     */
    private double mLat;
    private double mLng;
    /**
     * Set only from an accepted geocode reply, so it can lag behind the coordinates. It is null
     * before the first reply.
     */
    private String  mAddress;

    private static final int REFRESH_UI = 2;
    private static final int MAP_MOVING_RENDER = 3;
    /**
     * Passed as the key argument of every reverse-geocoding call.
     */
    private static final String API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    private CameraInfo camera;
    /**
     * The user id from the intent, or -1 if the extra is absent. It is sent with the coordinate
     * update.
     */
    private int id;

    /**
     * Created on the main thread as an activity field, so its messages run there. Returning false
     * hands each message on to the Handler's own handleMessage.
     */
    private Handler UIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case REFRESH_UI:
                    break;
            }
            return false;
        }
    });
    /**
     * Set by any camera move and cleared at the next idle, so one gesture produces one address
     * lookup. An idle with no move before it triggers no lookup.
     */
    private boolean isShowAddress = false;

    /**
     * View lookups happen after getMapAsync. This works because the map callback, and so the
     * listeners that use mDoneButton, runs later on the main thread.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_map);

        if (isGooglePlayServicesAvailable(this)) { // Google Play Services are available
            // Initializing the map
            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.map_map);
            mapFragment.getMapAsync(this);

            // submitLocationToCamera reads this object's devcode when Done is pressed.
            camera = getIntent().getParcelableExtra("camera_object");
            id =  getIntent().getIntExtra("user_id", -1);
            mAddressText = (TextView) findViewById(R.id.map_address);
            mDoneButton = (Button) findViewById(R.id.map_done_button);
            mPublicSwitch = (SwitchCompat)findViewById(R.id.map_public_switch);

            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitLocationToCamera();
                }
            });

        } else { // Google Play Services are not available
            finish();
        }
    }

    // check google play services availability
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        // Returns true only for ConnectionResult.SUCCESS. For errors the user can resolve, it also
        // shows the platform's resolution dialog before returning false.
        boolean result = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            result = false;
        }
        return result;
    }
    // sending location data

    private void submitLocationToCamera() {
        BasicAPI request = new IPEYEBasicService().createService(BasicAPI.class, true, true);
        int isPublic = 0;
        if (mPublicSwitch.isChecked()){
            isPublic = 1;
        }
        Call<String> call = request.editDeviceCoords(id, camera.getDevcode(), String.valueOf(mLat), String.valueOf(mLng), mAddress, isPublic);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()){
                    Toast.makeText(AddOnMapActivity.this, response.body(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(AddOnMapActivity.this, R.string.error_text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * setMyLocationEnabled throws a SecurityException when neither location permission is granted,
     * so that layer is only turned on when one is held. Both branches install the same listeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            settingUpMap(googleMap);
        }else {
            googleMap.setMyLocationEnabled(true);
            settingUpMap(googleMap);
        }
    }

    /**
     * Turns off the map toolbar and rotation gestures, then wires the two camera listeners that
     * drive the hide-lookup-show cycle of the Done button.
     */
    private void settingUpMap(GoogleMap googleMap) {
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                UIHandler.sendEmptyMessage(MAP_MOVING_RENDER);
                if (isShowAddress) {
                    userLocationMap();
                    isShowAddress = false;
                }
            }
        });

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                isShowAddress = true;
                // The button stays hidden until a geocode reply for the new centre shows it again.
                mDoneButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The lookup is queued before mLat and mLng are assigned. Its callback runs later on the main
     * thread, after these assignments, so the reply check compares against the new centre.
     */
    private void userLocationMap(){
        LatLng latLng = mMap.getCameraPosition().target;
        getCompleteAddressString(latLng.latitude, latLng.longitude);
        mLat = latLng.latitude;
        mLng = latLng.longitude;
    }

    /**
     * Builds a fresh Retrofit and OkHttp client on each call. The base URL comes from a system
     * property with a fallback, and every request gets the Accept-Language interceptor. The
     * position argument is plain double concatenation, for example 41.2995 and 69.2401 give
     * "41.2995,69.2401".
     */
    private  void getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String googleApi = System.getProperty("invideo.geocoder.url", "http://maps.google.com/maps/api/geocode/");
        Retrofit.Builder builder =
                new Retrofit.Builder()
                        .baseUrl(googleApi)
                        .addConverterFactory(ScalarsConverterFactory.create());

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new AcceptLanguageHeaderInterceptor());
        Retrofit retrofit = builder.client(httpClient.build()).build();

        BasicAPI api = retrofit.create(BasicAPI.class);
        Call<String> getAddressApi = api.callGetCurrentAddress(LATITUDE+","+LONGITUDE, API_KEY);
        getAddressApi.enqueue(new Callback<String>() {
            // The request's latlng parameter and mLat + "," + mLng are built by the same
            // double-to-text conversion. Equal positions therefore give identical strings.
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A reply to an earlier position than the map's last one is dropped.
                if (response.isSuccessful() && (mLat + "," + mLng).equals(call.request().url().queryParameter("latlng"))){
                    String jsonString = response.body();
                    JSONObject jsonObject = null;
                    // A null or empty body is ignored. A missing results key, or an empty results
                    // array, makes getJSONArray or getJSONObject(0) throw JSONException. The
                    // exception is printed, and the address and the hidden Done button stay as
                    // they were.
                    if (jsonString != null && jsonString.length() > 0) {
                        try {
                            jsonObject = new JSONObject(jsonString);
                            JSONArray results = jsonObject.getJSONArray("results");
                            JSONObject location = results.getJSONObject(0);
                            String location_string = location.getString("formatted_address");
                            // mAddress is assigned only inside this check, together with the
                            // visible text, so the submitted address always matches what is shown.
                            if (mAddressText != null){
                                mAddress = location_string;
                                mAddressText.setText(location_string);
                                if (mDoneButton != null)
                                    mDoneButton.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Network failures leave the address text and the hidden Done button unchanged.
            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * The toolbar's home arrow is routed through onBackPressed. The method returns true for every
     * item, including ones it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
