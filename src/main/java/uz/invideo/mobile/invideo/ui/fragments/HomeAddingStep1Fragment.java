/*
 * Lists nearby camera Wi-Fi networks with a thumbnail each and, on a tap, finds the camera's
 * device on that network for the next step. A scan's broadcast feeds getNetworksInformation, whose
 * worker thread joins each network in turn, waits for ConnectionMonitor to report the join and
 * fetches a snapshot from the gateway over HTTP. A tap runs startDiscovery, which joins the chosen
 * network and searches it for a device named "IPC-T12000". Worker threads reach the UI only
 * through UIHandler's message codes. The isUpdated and isNetworkConnected flags are shared between
 * threads, and setActivityCallback must be called before a tap completes.
 */
package uz.invideo.mobile.invideo.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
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

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.service.BroadcastReciever;
import uz.invideo.mobile.invideo.ui.HomeCameraAddActivity;
import uz.invideo.mobile.invideo.ui.IHomeController;
import uz.invideo.mobile.invideo.utils.adapters.OnClickListener;
import uz.invideo.mobile.invideo.utils.adapters.WifiRVAdapter;
import uz.invideo.mobile.invideo.utils.helpers.CameraNetwork;
import uz.invideo.mobile.invideo.utils.helpers.WiFiHelper;
import uz.invideo.mobile.invideo.utils.onvif.Device;
import uz.invideo.mobile.invideo.utils.onvif.Discovery;

public class HomeAddingStep1Fragment extends Fragment {

    private WifiRVAdapter adapter;
    private BroadcastReciever scanResultsReciever;

    /**
     * Null until the first scan finishes and reset to null by an empty scan, and taps are ignored
     * while it is null.
     */
    private List<CameraNetwork> networks;
    /**
     * True while a scan's results are being processed, so further refreshes and duplicate result
     * broadcasts are ignored.
     */
    private boolean isUpdated;
    /**
     * Written by ConnectionMonitor on the main thread and polled once a second by the worker
     * threads.
     */
    private boolean isNetworkConnected;
    private WiFiHelper helper;

    private MaterialDialog textDialog;

    private CameraNetwork targetCamera;

    private IHomeController listener;

    /**
     * Message codes: 0 delivers a new list (a null one only closes the dialog), 1 shows a progress
     * dialog in place of any current one, 2 closes it, and 3 ends step 1. It is created with the
     * fragment, so it runs on the main thread whichever thread posts to it.
     */
    private Handler UIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A worker may still post after the user has left the screen.
            if (!isAdded()) return false;
            switch (msg.what){
                case 0: {
                    // A null list is stored too, which turns off taps until the next non-empty
                    // scan.
                    networks = (List<CameraNetwork>) msg.obj;

                    if(networks != null) {
                        updateAdapter(networks);
                    }
                    dismissDialog();
                    break;
                }
                case 1:{
                    String text = (String) msg.obj;

                    if (textDialog != null && textDialog.isShowing()) {
                        textDialog.dismiss();
                    }

                    // The dialog cannot be cancelled, so it stays until a code 2 or a later code 1
                    // replaces it.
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
                    // targetDevice is null if discovery found no matching device in time, and the
                    // listener receives it as is.
                    listener.onStep1Completion(targetDevice, targetCamera);
                    break;
                }
            }
            return false;
        }
    });

    private OnClickListener onCameraClick = new OnClickListener() {
        @Override
        public void onClick(int position) {
            // The tapped camera is remembered before the worker starts, because startDiscovery
            // reads targetCamera.
            if(networks != null){
                targetCamera = networks.get(position);
                startDiscovery();
                showDialog(getString(R.string.wifi_camera_get_information) + " " + targetCamera.getNetwork().SSID);
            }
        }

        @Override
        public void onLongClick(int position) {

        }
    };

    private Device targetDevice;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // networks is still null here, so the adapter starts empty until the first message 0.
        View view = inflater.inflate(R.layout.fragment_home_add_step1, container, false);
        viewInit(view);
        initHelper();
        onRefreshCameraList();
        return view;
    }


    public void setActivityCallback(IHomeController controller){
        listener = controller;
    }
    private void initHelper(){
        // The same helper scans and later supplies the gateway address of whichever network the
        // phone has joined.
        helper = WiFiHelper.builder(getContext())
                .setFilter("IPC-")
                .setPassword("12345678")
                .build();
    }

    private void viewInit(View view){
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.fragment_home_s1_rv);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new WifiRVAdapter(getContext(), networks, onCameraClick);
        rv.setAdapter(adapter);

        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_home_s1_refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator is hidden at once, because progress is shown in the dialog
                // instead.
                refresh.setRefreshing(false);
                onRefreshCameraList();
            }
        });
    }

    /**
     * No new scan while one is being processed. Each call registers a fresh receiver in place of
     * one still waiting, and the first results broadcast unregisters it.
     */
    public void onRefreshCameraList(){
        if(!isUpdated) {
            if (scanResultsReciever != null) getActivity().unregisterReceiver(scanResultsReciever);
            scanResultsReciever = new ScanResultsReciever();
            getActivity().registerReceiver(scanResultsReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Results come back as a broadcast to ScanResultsReciever, which hands them to
            // getNetworksInformation.
            helper.startScan();
            showDialog(getString(R.string.wifi_camera_searching));
        }
    }

    private void getNetworksInformation(final List<ScanResult> results){
        if(!isUpdated) {
            // Set before the receiver is removed, so a second broadcast already queued falls
            // through the guard.
            isUpdated = true;
            getActivity().unregisterReceiver(scanResultsReciever);
            scanResultsReciever = null;
            // With no results the flag is cleared so a refresh can scan again, and the null
            // message 0 only closes the dialog.
            if (results == null || results.size() <= 0) {
                isUpdated = false;
                setEmptyAdapterStatus();
                UIHandler.sendEmptyMessage(0);
                return;
            }

            // Joining networks and HTTP must stay off the main thread. Networks are tried one
            // after another. The application's context outlives the screen, which the user may
            // leave meanwhile.
            final Context context = getActivity().getApplicationContext();
            new Thread(new Runnable() {
                private int networkTimeout = 10;
                private int connectionTimeout = 10;

                @Override
                public void run() {
                    List<CameraNetwork> cameras = new ArrayList<CameraNetwork>();
                    for (final ScanResult result : results) {
                        ConnectionMonitor connectionMonitor = new ConnectionMonitor(result);
                        // Each network has its own monitor, so a join is checked against that
                        // network's SSID.
                        context.registerReceiver(connectionMonitor, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));

                        final WiFiHelper connect = WiFiHelper.builder(context)
                                .setPassword("12345678")
                                .build();
                        connect.createNetwork(result);
                        connect.addWifiConfig(result.SSID, "12345678", "WPA", "NONE");

                        showDialog(getString(R.string.wifi_camera_get_snapshot) + " " + result.SSID);

                        // Cleared before waiting, so a join reported for the previous network does
                        // not count for this one.
                        isNetworkConnected = false;
                        networkTimeout = 10;
                        connectionTimeout = 10;

                        while (networkTimeout > 0 && !isNetworkConnected) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            networkTimeout--;
                        }

                        if (isNetworkConnected) {
                            // Cleared again after use so the next network starts from a known
                            // value.
                            isNetworkConnected = false;
                            while (connectionTimeout > 0) {
                                // The camera is the gateway of its own access point
                                String camera_ip = helper.getGatewayIp().getHostAddress();
                                try {
                                    Log.e("getCameraThumbs", "get a thumb from camera." + camera_ip);
                                    // The current time goes into the key parameter, so each
                                    // request URL differs.
                                    URL url = new URL("http://" + camera_ip + "/jpgmulreq/1/image.jpg?key=" + String.valueOf(System.currentTimeMillis()) + "&lq=1");
                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    InputStream is = connection.getInputStream();
                                    Bitmap img = BitmapFactory.decodeStream(is);
                                    connection.disconnect();
                                    // A response that does not decode as an image still adds the
                                    // network, with the placeholder picture.
                                    if (img != null) {
                                        cameras.add(new CameraNetwork(result, img));
                                        break;
                                    } else {
                                        Bitmap img1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.home_holder);
                                        cameras.add(new CameraNetwork(result, img1));
                                        break;
                                    }
                                } catch (IOException e) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    connectionTimeout--;
                                }
                            }
                        }else {
                            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.home_holder);
                            cameras.add(new CameraNetwork(result, img));
                        }
                        // The receiver is removed on every path, including networks that never
                        // joined.
                        context.unregisterReceiver(connectionMonitor);
                    }
                    // Cleared before the list is posted, so a refresh started after that point is
                    // accepted.
                    isUpdated = false;
                    Message message = UIHandler.obtainMessage(0, cameras);
                    UIHandler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * Registered for one scan at a time and removed in getNetworksInformation on its first
     * delivery.
     */
    private class ScanResultsReciever extends BroadcastReciever{

        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> results = helper.getScanResults();
            getNetworksInformation(results);
        }
    }

    /**
     * Sets isNetworkConnected when the supplicant reaches COMPLETED and the joined SSID matches
     * the target.
     */
    private class ConnectionMonitor extends BroadcastReciever{

        private ScanResult targetNetwork;

        public ConnectionMonitor(ScanResult targetNetwork) {
            this.targetNetwork = targetNetwork;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.e("ConnectionMonitor", "worked");

            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if(SupplicantState.isValidState(state)) {
                    if(state == SupplicantState.COMPLETED){
                        isNetworkConnected = checkConnectedToDesiredWifi(context);
                        Log.e("WiFi Connection", "is connected " + isNetworkConnected);
                    }
                }
            }
        }

        private boolean checkConnectedToDesiredWifi(Context context) {
            boolean connected = false;
            String desireSSID = targetNetwork.SSID;

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wifiManager.getConnectionInfo();
            if(wifi != null)
            {
                String ssid = wifi.getSSID();
                Log.e("checkConnectedWifi", "desire: " + desireSSID + ", ssid: " + ssid);

                // getSSID usually returns the name in quotes, for example "\"IPC-1\"", so contains
                // is used instead of equals against the bare SSID.
                connected = ssid.contains(desireSSID);
            }

            return connected;
        }
    }

    private void showDialog(String text){
        Message message = UIHandler.obtainMessage(1, text);
        UIHandler.sendMessage(message);
    }

    private void dismissDialog(){
        UIHandler.sendEmptyMessage(2);
    }

    private void updateAdapter(List<CameraNetwork> networks){
        if(adapter != null){
            adapter.updateNetworks(networks);
            adapter.notifyDataSetChanged();
        }
    }


    private void setEmptyAdapterStatus(){
        Log.e("EMPTY" ,"EMPTY");
        // Clears the shown list directly; the caller also posts message 0 to close the dialog.
        adapter.updateNetworks(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs up to 20 outer rounds and sleeps one second per round while the join is pending. Once
     * joined, each discovery call that returns a set is searched for the device name, and a round
     * without a match repeats at once with no sleep. Rounds that return null share 20 one-second
     * retries across the whole run. Message 3 is posted at the end whether or not a device was
     * found.
     */
    private void startDiscovery(){
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            private int connectionTimeout = 20;
            private int discoveryTimeout = 20;
            @Override
            public void run() {
                Discovery discovery = new Discovery();

                isNetworkConnected  = false;
                // A device found for a camera tapped earlier is not this camera's.
                targetDevice = null;

                // The monitor is bound to the tapped network, so only that SSID sets the flag.
                ConnectionMonitor connectionMonitor = new ConnectionMonitor(targetCamera.getNetwork());
                context.registerReceiver(connectionMonitor, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));

                final WiFiHelper connect = WiFiHelper.builder(context)
                        .setPassword("12345678")
                        .build();
                connect.createNetwork(targetCamera.getNetwork());
                connect.addWifiConfig(targetCamera.getNetwork().SSID, "12345678", "WPA", "NONE");

                while (connectionTimeout > 0){
                    if(isNetworkConnected){
                        while (discoveryTimeout > 0) {
                            Set<Device> devices = discovery.startDiscovery(2000);
                            if(devices != null){
                                for (Device device:
                                        devices) {
                                    if(device != null && device.getName() != null){
                                        if(device.getName().equals("IPC-T12000")) {
                                            Log.e(HomeCameraAddActivity.class.getCanonicalName(), "Our camera: " + device.toString());
                                            targetDevice = device;
                                        }
                                    }
                                }
                                // Any non-null set ends this inner search, matched or not; the
                                // outer loop decides whether to try again.
                                break;
                            }else{
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                discoveryTimeout--;
                            }
                        }
                    }
                    else{
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    connectionTimeout--;
                    if(targetDevice != null){
                        break;
                    }
                }

                // Unregistered before reporting, so no broadcast reaches the monitor after step 1
                // ends.
                context.unregisterReceiver(connectionMonitor);
                UIHandler.sendEmptyMessage(3);

            }
        }).start();
    }
}
