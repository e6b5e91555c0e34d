/*
 * Hosts a bottom navigation bar that swaps a camera-list fragment and a map fragment into one
 * container. When a third tab is present, it opens a bottom sheet with three ways to add a camera.
 * The user id from the intent decides the layout: id 1 gets a public map and no third tab, while
 * other ids get a private map, plus the third tab when no sub-user is given. Manual entry builds
 * an rtsp URL live from five fields, and the ONVIF path asks the server for a stream URL. Both
 * paths end in requestAddDevice. Failed calls show a snackbar when offline, or an error toast
 * otherwise.
 */
package uz.invideo.mobile.invideo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eightbitlab.bottomnavigationbar.BottomBarItem;
import com.eightbitlab.bottomnavigationbar.BottomNavigationBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.interfaces.OnBackPressedListener;
import uz.invideo.mobile.invideo.ui.HomeCameraAddActivity;
import uz.invideo.mobile.invideo.utils.helpers.InternetConnectivity;

public class CameraListNewActivity extends AppCompatActivity implements OnBackPressedListener {

    private View container;
    private BottomNavigationBar bnb;
    /**
     * Index 0 holds the camera list and index 1 the map. doAction indexes it by tab position but
     * never with 2.
     */
    private List<Fragment> fragments;

    /**
     * The add-camera bottom sheet, built once in bottomSheetInit. It is toggled by the third tab
     * and dismissed by the NO_INTERNET message.
     */
    private BottomSheetDialog dialog;
    /**
     * Message code that failure callbacks post when no connection is detected.
     */
    private static final int NO_INTERNET = -1;

    /**
     * fullPath and the five entry fields below are reassigned each time the manual-add dialog
     * opens. They are null before the first one, which is why the watcher and showFullPathLink
     * check them.
     */
    private TextView fullPath;
    private ViewGroup viewGroup;
    private EditText ipField ;
    private EditText portField;
    private EditText storageField;
    private EditText loginField;
    private EditText passField;

    private int id;
    /**
     * The last content tab (0 or 1). The nav selection is restored to it when the third tab is
     * pressed.
     */
    private int lastTab;
    private int sub_id;

    /**
     * Runs on the main thread. For NO_INTERNET it closes the bottom sheet and shows a snackbar
     * anchored to viewGroup.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case NO_INTERNET:
                    dialog.dismiss();
                    Snackbar snackbar = Snackbar
                            .make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_list_new);

        // The first child of the content frame, used as the snackbar's anchor view.
        viewGroup = (ViewGroup) ((ViewGroup) this
                .findViewById(android.R.id.content)).getChildAt(0);

        container = findViewById(R.id.cameras_container);
        // Defaults to 1 when the extra is absent. That is the same value that selects the public
        // map and hides the third tab.
        id = getIntent().getIntExtra("user_id", 1);
        sub_id = getIntent().getIntExtra("sub_user", -1);

        // Fragments must exist before doAction(0) uses them, and the bar and sheet must be built
        // before any tab press can reach doAction.
        initFragment();
        bottomNavInit();
        bottomSheetInit();
        doAction(0);
    }
    private void initFragment(){
        fragments = new ArrayList<>();
        CamerasListFragment fragment = CamerasListFragment.newInstance(id, sub_id);
        fragments.add(fragment);

        // Index 1 is always filled, so both visible content tabs have a fragment.
        if(id != 1) {
            PrivateMapFragment mapFragment = PrivateMapFragment.newInstance(id, sub_id);
            fragments.add(mapFragment);
        }else {
            PublicMapFragment mapFragment = new PublicMapFragment();
            fragments.add(mapFragment);
        }
    }
    private void bottomNavInit(){
        bnb =(BottomNavigationBar)findViewById(R.id.cameras_nav);
        BottomBarItem item1 = new BottomBarItem(R.drawable.ic_sec_camera, R.string.nav_cameras_title);
        BottomBarItem item2 = new BottomBarItem(R.drawable.ic_map, R.string.nav_map_title);

        bnb.addTab(item1);
        bnb.addTab(item2);
        // Position 2 can reach doAction only when this third tab exists.
        if (id != 1 && sub_id == -1){
            BottomBarItem item3 = new BottomBarItem(R.drawable.ic_settings_white_24dp, R.string.nav_settings_title);
            bnb.addTab(item3);
        }

        bnb.setOnSelectListener(new BottomNavigationBar.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                doAction(position);
            }
        });
    }
    private void bottomSheetInit(){
        View modalSheet = getLayoutInflater().inflate(R.layout.modal_bottomsheet, null);

        Button addCamera = (Button)modalSheet.findViewById(R.id.btn_add_camera);
        addCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCameraToService();
            }
        });
        Button addCameraOnvif = (Button)modalSheet.findViewById(R.id.btn_add_camera_onvif);
        addCameraOnvif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOnvifCameraToService();
            }
        });

        Button addCameraHome = (Button)modalSheet.findViewById(R.id.btn_add_camera_home);
        addCameraHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addHomeCameraToService();
            }
        });
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(modalSheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
    /**
     * Positions 0 and 1 replace the container's fragment and are remembered in lastTab. Position 2
     * switches the bar back to lastTab and toggles the sheet. For example, pressing settings while
     * on the map reselects tab 1 and shows the sheet, or hides it if it was already open.
     */
    private void doAction(int position) {
        if (position != 2){
            FragmentManager manager = getSupportFragmentManager();
            // No back-stack entry is added, so Back leaves the activity instead of stepping
            // through tabs.
            manager.beginTransaction().replace(R.id.cameras_container, fragments.get(position)).commit();
            lastTab = position;
        }else {
            bnb.selectTab(lastTab, false);
            if (!dialog.isShowing())
                dialog.show();
            else dialog.dismiss();
        }

    }

    /**
     * Opens the home-camera screen with no extras, so that screen does not receive this activity's
     * user id.
     */
    private void addHomeCameraToService() {
        Intent intent = new Intent(this, HomeCameraAddActivity.class);
        startActivity(intent);
    }

    /**
     * On OK, it reads the four ONVIF fields as typed, with no emptiness check, and hands them to
     * getONVIFUrl.
     */
    private void addOnvifCameraToService() {
        MaterialDialog builder = new MaterialDialog.Builder(this)
                .title(R.string.cameras_add_onvif_device)
                .customView(R.layout.add_camera_onif_view, true)
                .negativeText(R.string.negative_cancel)
                .positiveText(R.string.positive_ok)
                .negativeColor(Color.BLACK)
                .positiveColor(Color.BLACK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    // getCustomView returns the inflated ONVIF layout, so each field is looked up
                    // fresh from this dialog.
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View view = dialog.getCustomView();
                        EditText ip = (EditText) view.findViewById(R.id.add_device_onif_ip);
                        EditText port = (EditText) view.findViewById(R.id.add_device_onif_port);
                        EditText login = (EditText) view.findViewById(R.id.add_device_onif_login);
                        EditText pass = (EditText) view.findViewById(R.id.add_device_onif_pass);
                        getONVIFUrl(ip.getText().toString(),  port.getText().toString(),
                                login.getText().toString(), pass.getText().toString());
                    }
                })
                .build();
        builder.show();
    }

    /**
     * add_camera_create_view must run before show so the fields and their watcher are bound to
     * this dialog's view.
     */
    private void addCameraToService() {
        MaterialDialog builder = new MaterialDialog.Builder(this)
                .title(R.string.cameras_add_device)
                .customView(R.layout.add_camera_view_new, true)
                .negativeText(R.string.negative_cancel)
                .positiveText(R.string.positive_ok)
                .negativeColor(Color.BLACK)
                .positiveColor(Color.BLACK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // fullPath points at the most recently built dialog, which is the one
                        // being confirmed. An empty path sends nothing.
                        if (fullPath != null && !TextUtils.isEmpty(fullPath.getText().toString())) {
                            requestAddDevice(fullPath.getText().toString());
                        }
                    }
                })
                .build();
        add_camera_create_view(builder);
        builder.show();
    }


    /**
     * The server is asked to resolve an RTSP stream URL from the camera's address and credentials.
     */
    private void getONVIFUrl(String ip, String port, String login, String pass) {
        BasicAPI client = new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
        Call<String> callONVIF = client.getONVIFUrl(ip, port, login, pass);
        callONVIF.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String data = response.body();
                    if (data.contains("rtsp://")) {
                        requestAddDevice(data);
                    } else Toast.makeText(CameraListNewActivity.this, R.string.error_text, Toast.LENGTH_LONG).show();
                } else Toast.makeText(CameraListNewActivity.this, R.string.error_text, Toast.LENGTH_LONG).show();
            }

            // The connectivity check separates an offline device, which gets a snackbar through
            // the handler, from other failures, which get an error toast.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (!(new InternetConnectivity(CameraListNewActivity.this).isConnected())) {
                    handler.sendEmptyMessage(NO_INTERNET);
                } else Toast.makeText(CameraListNewActivity.this, R.string.error_text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * url.getBytes() uses the platform default charset, which is UTF-8 on Android.
     */
    private void requestAddDevice(String url) {
        BasicAPI request = new IPEYEBasicService().createService(BasicAPI.class, true, true);
        // The URL is sent Base64-encoded; Base64.DEFAULT also inserts line breaks in long output.
        Call<String> callAddDevice = request.addDevice(id , Base64.encodeToString(url.getBytes(), Base64.DEFAULT));
        callAddDevice.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Only successful replies are shown. A non-successful status produces no message.
                if (response.isSuccessful()) {
                    String jsonString = response.body();
                    // The server's reply text is rendered through Html.fromHtml, so any markup in
                    // it is interpreted rather than shown as raw tags.
                    Toast.makeText(CameraListNewActivity.this, Html.fromHtml(jsonString), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (!(new InternetConnectivity(CameraListNewActivity.this).isConnected())) {
                    handler.sendEmptyMessage(NO_INTERNET);
                } else Toast.makeText(CameraListNewActivity.this, R.string.error_text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The manual-add dialog's five input fields share one watcher, so editing any of them rebuilds
     * the preview.
     */
    private void add_camera_create_view(MaterialDialog builder) {
        View view = builder.getCustomView();
        ipField = (EditText) view.findViewById(R.id.add_device_ip);
        portField = (EditText) view.findViewById(R.id.add_device_port);
        storageField = (EditText) view.findViewById(R.id.add_device_storage);
        loginField = (EditText) view.findViewById(R.id.add_device_login);
        passField = (EditText) view.findViewById(R.id.add_device_pass);
        ipField.addTextChangedListener(watcher);
        portField.addTextChangedListener(watcher);
        storageField.addTextChangedListener(watcher);
        loginField.addTextChangedListener(watcher);
        passField.addTextChangedListener(watcher);
        fullPath = (TextView) view.findViewById(R.id.add_device_full_path);
    }

    /**
     * Only onTextChanged acts, so the preview updates on each keystroke in any of the five fields.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (fullPath != null) showFullPathLink();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void showFullPathLink() {
        if (ipField != null && portField != null && storageField != null
                && loginField != null && passField != null) {
            String url = String.format(Locale.getDefault(),
                    "rtsp://%s:%s@%s:%s/%s",
                    loginField.getText().toString(), passField.getText().toString(),
                    ipField.getText().toString(), portField.getText().toString(),
                    storageField.getText().toString());
            fullPath.setText(url);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
