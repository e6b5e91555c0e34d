/*
 * Runs a two-step wizard for adding a camera over Wi-Fi. onCreate creates step 1, sets up the
 * toolbar and checks coarse location. Step 1 is put into the container only once that permission
 * is granted, or at once below API 23. Step 1 reports its chosen device and network through
 * IHomeController; the activity then swaps in step 2 and passes them on, and step 2's completion
 * closes the activity. Toolbar titles are set through a handler, and both back and up ask before
 * leaving.
 */
package uz.invideo.mobile.invideo.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.ui.fragments.HomeAddingStep1Fragment;
import uz.invideo.mobile.invideo.ui.fragments.HomeAddingStep2Fragment;
import uz.invideo.mobile.invideo.utils.helpers.CameraNetwork;
import uz.invideo.mobile.invideo.utils.onvif.Device;

public class HomeCameraAddActivity extends AppCompatActivity implements IHomeController {


    private HomeAddingStep1Fragment step1;
    private HomeAddingStep2Fragment step2;

    /**
     * Set only in setupFragment, so onStep1Completion relies on step 1 having been added first.
     */
    private FragmentManager manager;

    private Handler handler;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this activity's own
     * request.
     */
    private final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 1337;

    public HomeCameraAddActivity(){
        // Built in the constructor, so it binds to the creating thread's looper, the main thread
        // for an activity. Its messages run after onCreate has set the layout, so the title view
        // exists.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                String text = (String) msg.obj;

                TextView title = (TextView) findViewById(R.id.camera_wifi_toolbar_title);
                title.setText(text);
                return true;
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_add);

        initFragments();
        toolbarInit();
        checkWifiPermissions();
    }

    /**
     * The body skips super, so no view or fragment state goes into the bundle, and a recreated
     * activity starts again from step 1.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    private void toolbarInit(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.camera_wifi_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTtitle(getString(R.string.wifi_connect_step1_hint));
    }

    /**
     * The title is posted rather than set directly, so it is applied on a later pass of the main
     * looper.
     */
    private void setToolbarTtitle(String text){
        Message message = handler.obtainMessage(0, text);
        handler.sendMessage(message);
    }

    private void setupFragment(){
        manager = getSupportFragmentManager();
        manager.beginTransaction()
                .add(R.id.camera_wifi_container, step1)
                .commitAllowingStateLoss();
    }

    private void initFragments(){
        step1 = new HomeAddingStep1Fragment();
        step1.setActivityCallback(this);
    }

    @Override
    public void onStep1Completion(Device device, CameraNetwork network) {
        // Step 2 is created only here, so it always receives the device and network step 1 chose.
        step2 = new HomeAddingStep2Fragment();
        step2.setActivityCallback(this);
        manager.beginTransaction()
                .remove(step1)
                .add(R.id.camera_wifi_container, step2)
                .commit();
        // commit is scheduled rather than run at once, so setCamera reaches step2 before its view
        // is created.
        step2.setCamera(network, device);
        setToolbarTtitle(getString(R.string.wifi_connect_step2_hint));
    }

    @Override
    public void onStep2Completion() {
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every item, so no menu item reaches the default handling.
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; only the positive button
        // finishes the activity.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .titleColorRes(R.color.colorWhite)
                .contentColor(Color.WHITE)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .positiveColorRes(R.color.colorWhite)
                .neutralColorRes(R.color.colorWhite)
                .negativeColorRes(R.color.colorWhite)
                .buttonRippleColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimaryDark)
                .content(getString(R.string.wifi_camera_abort_operation))
                .positiveText(getString(R.string.wifi_camera_abort_yes))
                .negativeText(getString(R.string.wifi_camera_abort_no))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .build();

        dialog.show();
    }


    private void checkWifiPermissions(){
        // From API 23 Wi-Fi scan results need location permission, and step 1 depends on them.
        if (Build.VERSION.SDK_INT >= 23  && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }else {
            setupFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The flag ends up holding the last result's status, and any denial finishes the activity.
        // With a single granted entry step 1 is added; with an empty result array nothing is added
        // and the activity stays open.
        boolean isGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION: {
                for(int i = 0; i < permissions.length; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        isGranted = false;
                        finish();
                    }else {
                        isGranted = true;
                    }
                }
                break;
            }
        }
        if(isGranted){
            setupFragment();
        }
    }

}
