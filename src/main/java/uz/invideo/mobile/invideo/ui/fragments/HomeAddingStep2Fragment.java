/*
 * Runs the second screen of adding a camera. onCreateView fills the header from the network and
 * device given through setCamera, builds the list, and starts a Wi-Fi scan whose results arrive by
 * broadcast. A tapped row goes through a fresh WiFiHelper that asks for a password when needed,
 * then sendToCamera posts the network on a worker thread. All dialog, list and completion work
 * goes as messages to UIHandler, so worker threads never touch views. A successful send ends in
 * onStep2Completion, so setActivityCallback must be called before it.
 */
package uz.invideo.mobile.invideo.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.service.BroadcastReciever;
import uz.invideo.mobile.invideo.ui.IHomeController;
import uz.invideo.mobile.invideo.utils.adapters.OnClickListener;
import uz.invideo.mobile.invideo.utils.adapters.OnWiFiHandler;
import uz.invideo.mobile.invideo.utils.adapters.WifiRVAdapter;
import uz.invideo.mobile.invideo.utils.helpers.CameraNetwork;
import uz.invideo.mobile.invideo.utils.helpers.WiFiHelper;
import uz.invideo.mobile.invideo.utils.onvif.Device;

/**
 * Step two shows the camera chosen in step one and lists the home networks (every SSID without
 * "IPC-"). The tapped network's password is asked, the network is sent to the camera, and the
 * phone joins that network again.
 * <p>
 * Sending to the camera: an HTTP POST to {@code http://<device address>[:<port>]/wifi}, where the
 * port is that of the device's service URL and is left out when the URL names none. The body is
 * {@code application/x-www-form-urlencoded} in UTF-8 with two fields, {@code ssid} (the network's
 * name) and {@code password} (empty for an open network). Only HTTP 200 means the camera took the
 * settings. Connection errors are retried up to 10 times, 1 s apart; any answer ends the tries.
 */
public class HomeAddingStep2Fragment extends Fragment {

    /**
     * Built in viewInit with the list as it is then, usually null; later lists arrive through
     * updateAdapter.
     */
    private WifiRVAdapter adapter;
    /**
     * Non-null only while scan results are awaited. This blocks a second scan and lets onReceive
     * unregister it.
     */
    private BroadcastReciever scanResultsReciever;

    /**
     * The last scan's rows. Null before the first result and after an empty scan, and taps are
     * then ignored.
     */
    private List<CameraNetwork> networks;
    /**
     * Used only to start scans and read their results.
     */
    private WiFiHelper helper;
    /**
     * Rebuilt on every tap. After the password dialog it holds the entered password, and on
     * success it joins the network.
     */
    private WiFiHelper connect;

    private MaterialDialog textDialog;

    private CameraNetwork camera;
    private Device device;

    /**
     * Set on tap; sendToCamera reads the SSID from it.
     */
    private CameraNetwork targetNetwork;

    private IHomeController listener;

    /**
     * Created on the main thread with the fragment. Worker threads post here: 0 list result, 1
     * show progress text, 2 dismiss, 3 step done, 4 the camera refused the settings.
     */
    private Handler UIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0: {
                    // obj is the list built in onReceive, or null for an empty scan.
                    networks = (List<CameraNetwork>) msg.obj;
                    updateAdapter(networks);
                    dismissDialog();
                    break;
                }
                case 1:{
                    String text = (String) msg.obj;

                    // A new text replaces the dialog on screen, so at most one progress dialog
                    // shows.
                    if (textDialog != null && textDialog.isShowing()) {
                        textDialog.dismiss();
                    }

                    // Not cancelable: the dialog stays until message 0, 2, 3 or 4 dismisses it or
                    // a new text replaces it.
                    textDialog = new MaterialDialog.Builder(getContext())
                            .titleColorRes(R.color.colorWhite)
                            .contentColor(Color.WHITE)
                            .backgroundColorRes(R.color.colorPrimaryDark)
                            .positiveColorRes(R.color.colorWhite)
                            .neutralColorRes(R.color.colorWhite)
                            .negativeColorRes(R.color.colorWhite)
                            .buttonRippleColorRes(R.color.colorPrimary)
                            .widgetColorRes(R.color.Blue_700)
                            .content(text)
                            .cancelable(false).progress(true, 0).build();
                    textDialog.show();
                    break;
                }
                case 2: {
                    if (textDialog != null && textDialog.isShowing()) {
                        textDialog.dismiss();
                    }
                    break;
                }
                case 3:{
                    dismissDialog();
                    listener.onStep2Completion();
                    break;
                }
                case 4:{
                    // The camera answered with a status other than 200, or no try reached it.
                    dismissDialog();
                    Toast.makeText(getContext(), R.string.wifi_camera_send_error, Toast.LENGTH_LONG).show();
                    break;
                }
            }
            return false;
        }
    });

    private OnClickListener onNetworkClick = new OnClickListener() {
        @Override
        public void onClick(int position) {
            if(networks != null){
                // Without a device there is nothing to send the network to.
                if(device == null){
                    Toast.makeText(getContext(), R.string.wifi_camera_not_found, Toast.LENGTH_LONG).show();
                    return;
                }
                // position indexes the same list the adapter shows, since message 0 sets both
                // together.
                targetNetwork = networks.get(position);
                // Each tap gets its own helper, whose listener is onPasswordEntered.
                connect = WiFiHelper.builder(getContext())
                        .setListener(onPasswordEntered)
                        .build();
                // Shows the password dialog for a secured network; its entry calls
                // onPasswordEntered.
                connect.createNetwork(targetNetwork.getNetwork());
                // An open network gets no dialog, so it is sent at once. sendToCamera turns a null
                // password into an empty one.
                if(!isNetworkSecured(targetNetwork.getNetwork())){
                    sendToCamera();
                }
            }
        }

        @Override
        public void onLongClick(int position) {

        }
    };

    private OnWiFiHandler onPasswordEntered = new OnWiFiHandler() {
        @Override
        public void onPasswordEntered() {
            // Runs once the user has entered the password for a secured network.
            sendToCamera();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_add_step2, container, false);
        // viewInit reads camera and device, so setCamera must come first. initHelper must run
        // before the scan, which uses helper.
        viewInit(view);
        initHelper();
        onRefreshNetworkList();
        return view;
    }

    public void setActivityCallback(IHomeController controller){
        listener = controller;
    }

    /**
     * The network and device chosen in step one; device is null when none was found. Must be set
     * before the views are built.
     */
    public void setCamera(CameraNetwork network, Device device){
        this.camera = network;
        this.device = device;
    }

    private void initHelper(){
        helper = WiFiHelper.builder(getContext())
                .setExcludeFilter("IPC-")
                .build();
    }

    private void viewInit(View view){
        ImageView thumb = (ImageView) view.findViewById(R.id.fragment_home_s2_thumb);
        TextView ssid = (TextView) view.findViewById(R.id.fragment_home_s2_ssid);
        TextView name = (TextView) view.findViewById(R.id.fragment_home_s2_device_name);
        TextView notFound = (TextView) view.findViewById(R.id.fragment_home_s2_not_found);

        // Without a camera, the thumbnail and SSID keep their layout defaults.
        if(camera != null){
            thumb.setImageBitmap(camera.getImage());
            ssid.setText(camera.getNetwork().SSID);
        }
        // The device decides which of the name and not-found texts shows.
        if(device != null){
            name.setText(device.getName());
            notFound.setVisibility(View.GONE);
        }else{
            name.setVisibility(View.GONE);
            notFound.setVisibility(View.VISIBLE);
        }

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.fragment_home_s2_rv);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new WifiRVAdapter(getContext(), networks, onNetworkClick);
        rv.setAdapter(adapter);

        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_home_s2_refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator stops at once and the searching dialog shows the scan
                // instead. A swipe while a scan is awaited does nothing.
                refresh.setRefreshing(false);
                onRefreshNetworkList();
            }
        });
    }

    /**
     * No new scan while one is awaited. The first results broadcast unregisters the receiver.
     */
    public void onRefreshNetworkList(){
        if(scanResultsReciever == null) {
            scanResultsReciever = new ScanResultsReciever();
            // Registered before the scan starts, so its results broadcast is not missed.
            getActivity().registerReceiver(scanResultsReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            helper.startScan();
            showDialog(getString(R.string.wifi_home_searching));
        }
    }

    private class ScanResultsReciever extends BroadcastReciever{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered and cleared first, so the next refresh can start a new scan.
            getActivity().unregisterReceiver(scanResultsReciever);
            scanResultsReciever = null;

            // Rows without an image use the plain network layout. An empty scan shows the
            // empty-state row.
            List<CameraNetwork> homeNetworks = null;
            // If the scan gives no rows, homeNetworks stays null.
            List<ScanResult> results = helper.getScanResults();
            if(results != null && results.size() > 0){
                homeNetworks = new ArrayList<CameraNetwork>();
                for (ScanResult result : results) {
                    homeNetworks.add(new CameraNetwork(result, null));
                }
            }
            // Goes to the main thread as message 0, which also dismisses the searching dialog.
            Message message = UIHandler.obtainMessage(0, homeNetworks);
            UIHandler.sendMessage(message);
        }
    }

    /**
     * Posts the tapped network and its password to the camera off the main thread. On HTTP 200 the
     * phone joins that network and the step completes.
     */
    private void sendToCamera(){
        // Read on the main thread before the worker starts; the worker uses only these values and
        // device.
        final String ssid = targetNetwork.getNetwork().SSID;
        final String password = connect.getmPassword() != null ? connect.getmPassword() : "";
        // Keeps this send's helper even if a later tap replaces connect.
        final WiFiHelper network = connect;

        showDialog(getString(R.string.wifi_camera_sending) + " " + ssid);

        new Thread(new Runnable() {
            // Tries left for this send.
            private int connectionTimeout = 10;

            @Override
            public void run() {
                // Stays -1 if every try failed.
                int code = -1;
                while (connectionTimeout > 0) {
                    try {
                        URL url = new URL(getCameraWifiUrl());
                        Log.e("sendToCamera", "send " + ssid + " to " + url);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // For SSID My Net and password a&b, the body is
                        // ssid=My+Net&password=a%26b.
                        String body = "ssid=" + URLEncoder.encode(ssid, "UTF-8")
                                + "&password=" + URLEncoder.encode(password, "UTF-8");
                        OutputStream os = connection.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                        // Sends the request and waits for the status. Any status, 200 or not,
                        // leaves the loop through the break.
                        code = connection.getResponseCode();
                        connection.disconnect();
                        break;
                    } catch (IOException e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // After the tenth failure the loop ends with code -1, after about 10 s of
                        // pauses plus the connection attempts.
                        connectionTimeout--;
                    }
                }

                if (code == HttpURLConnection.HTTP_OK) {
                    // The camera leaves its access point for the home network; the phone goes
                    // back to it too.
                    network.connectToNetwork();
                    UIHandler.sendEmptyMessage(3);
                } else {
                    UIHandler.sendEmptyMessage(4);
                }
            }
        }).start();
    }

    /**
     * The device's address, with the port of its service URL when that URL names one.
     */
    private String getCameraWifiUrl(){
        String address = "http://" + device.getAddress();
        try {
            int port = new URL(device.getServiceUrl()).getPort();
            if (port != -1) {
                address += ":" + port;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return address + "/wifi";
    }

    /**
     * The same test WiFiHelper uses to decide whether createNetwork asks for a password.
     */
    private boolean isNetworkSecured(ScanResult network){
        // True for capabilities [WPA2-PSK-CCMP][ESS]; false for [ESS] alone.
        return network.capabilities.contains("WEP")
                || network.capabilities.contains("PSK")
                || network.capabilities.contains("EAP");
    }

    /**
     * Can be called from worker threads.
     */
    private void showDialog(String text){
        // Message 1 always goes through the main-thread handler, whichever thread calls this.
        Message message = UIHandler.obtainMessage(1, text);
        UIHandler.sendMessage(message);
    }

    private void dismissDialog(){
        // Closes the progress dialog on the main thread.
        UIHandler.sendEmptyMessage(2);
    }

    private void updateAdapter(List<CameraNetwork> networks){
        // adapter is null until viewInit has run.
        if(adapter != null){
            adapter.updateNetworks(networks);
            adapter.notifyDataSetChanged();
        }
    }
}
